/*
 * Paged list of the user's income and expense entries. BaseListActivity drives loadData with
 * 1-based page numbers, while this class keeps its own 0-based pageIndex for the request and
 * resets it on page 1. RecordViewHolder renders each JSON entry.
 */
package com.syronor.knowction.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseListActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.widget.recyclerview.BaseViewHolder;

import java.util.ArrayList;

/**
 * 收支明细: every income and expense of the user's purses, 0-based pages like the trading records.
 */
public class CashInOutRecordActivity extends BaseListActivity<JsonObject> {

    /**
     * The next server page to ask for; it is advanced when a request goes out and stepped back if
     * that request fails.
     */
    private int pageIndex = 0;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_recharge_withdraw_record, R.drawable.icon_navigation_back, R.string.title_cash_in_out_record, -1);
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        recyclerView.refresh();
    }

    @Override
    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new RecordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge_withdraw_record, parent, false));
    }

    @Override
    public void loadData(final int page) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        // Page 1 means a refresh: page 1 asks for server page 0 and leaves pageIndex at 1, the
        // next load asks for page 1, and so on.
        if (page == 1) {
            pageIndex = 0;
        }
        dataManager.enqueue(dataManager.createService(AccountApi.class).getHandCash(userName, pageIndex++),
                new ApiClient.ResultCallback<ArrayList<JsonObject>>() {
                    @Override
                    public void onSuccess(HttpResult<ArrayList<JsonObject>> result) {
                        // Old rows are cleared only once the refreshed page arrives, so a failed
                        // refresh leaves the current list on screen.
                        if (page == 1)
                            dataList.clear();
                        // An empty page ends paging; any non-empty page, however short, allows
                        // another load.
                        recyclerView.setHasMore(!result.getData().isEmpty());
                        dataList.addAll(result.getData());
                        adapter.notifyDataSetChanged();
                        recyclerView.finishLoading();
                    }

                    @Override
                    public void onError(String message) {
                        // Undoes the increment so the next attempt requests the same server page.
                        pageIndex--;
                        recyclerView.finishLoading();
                    }
                });
    }

    class RecordViewHolder extends BaseViewHolder {
        TextView typeText, methodText, amountText, timeText;

        RecordViewHolder(View itemView) {
            super(itemView);
            typeText = itemView.findViewById(R.id.tv_trade_type);
            methodText = itemView.findViewById(R.id.tv_trade_method);
            amountText = itemView.findViewById(R.id.tv_trade_amount);
            timeText = itemView.findViewById(R.id.tv_trade_time);
        }

        @Override
        protected void bindData(int position) {
            JsonObject item = dataList.get(position);
            // A handType of 1 is income; any other value is shown as expense.
            typeText.setText(item.get("handType").getAsInt() == 1 ? R.string.handle_type_income : R.string.handle_type_expense);
            methodText.setText(item.get("notes").getAsString());
            // The amount is printed as a double followed by the yuan sign, so 12.5 shows as
            // "12.5元" and 3 as "3.0元".
            amountText.setText(item.get("handCash").getAsDouble() + "元");
            // handTime is read as a long and formatted with the pattern yyyy-MM-dd HH:mm.
            timeText.setText(CommonUtils.formatTime("yyyy-MM-dd HH:mm", item.get("handTime").getAsLong()));
        }
    }
}
