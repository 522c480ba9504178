/*
 * Lists the user's recharge and withdrawal records page by page. The list built by
 * BaseListActivity calls loadData; each call fetches the next server page of raw JSON records for
 * userName, appends them to dataList and tells the list whether more may follow. The view holder
 * then parses each record into type, method, amount and time text.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ReAndWiRecordActivity extends BaseListActivity<JsonObject> {

    /**
     * Zero-based server page for the next request; it is reset when the list asks for page 1 and
     * wound back after a failed request.
     */
    private int pageIndex = 0;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_recharge_withdraw_record, R.drawable.icon_navigation_back, R.string.title_re_wi_record, -1);
    }

    @Override
    protected void initViews() {

        super.initViews();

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
    public void loadData(int page) {

        if(dataList == null){
            dataList = new ArrayList<>();
        }

        // Only page 1 is looked at: it restarts from server page 0. Any other page number is
        // ignored and the running index is used, so after a refresh the requests go 0, 1, 2 and so
        // on.
        if (page == 1){
            pageIndex = 0;
        }

        // The post-increment sends the current index and advances it at once, before the response
        // arrives.
        dataManager.enqueue(dataManager.createService(AccountApi.class).
                getTradingRecords(userName, pageIndex ++), new ApiClient.ResultCallback<ArrayList<JsonObject>>() {
            @Override
            public void onSuccess(HttpResult<ArrayList<JsonObject>> result) {

                // Old rows are cleared only when the refresh succeeds, so a failed refresh leaves
                // the previous list on screen.
                if(page == 1)
                    dataList.clear();

                // A missing or empty page marks the list as having no more data; any non-empty
                // page, even a short one, keeps hasMore true.
                if(result.getData() == null || result.getData().size() ==0){

                    recyclerView.setHasMore(false);

                }else{

                    recyclerView.setHasMore(true);

                    dataList.addAll(result.getData());

                }
                adapter.notifyDataSetChanged();

                recyclerView.finishLoading();
            }

            @Override
            public void onError(String message) {
                // Undoes the increment made when the request was sent, so the next load asks for
                // the same server page again.
                pageIndex--;
                recyclerView.finishLoading();
            }
        });
    }

    class RecordViewHolder extends BaseViewHolder{

        TextView typeText;
        TextView methodText;
        TextView amountText;
        TextView timeText;

        public RecordViewHolder(View itemView) {
            super(itemView);

            typeText = itemView.findViewById(R.id.tv_trade_type);
            methodText = itemView.findViewById(R.id.tv_trade_method);
            amountText = itemView.findViewById(R.id.tv_trade_amount);
            timeText = itemView.findViewById(R.id.tv_trade_time);

        }

        @Override
        protected void initItemView(View itemView, int position) {

        }

        @Override
        protected void bindData(int position) {

            // Each item is a Gson JsonObject whose toString gives JSON text; org.json reparses
            // that text so its typed getters can be used.
            String dataString = dataList.get(position).toString();
            try {
                JSONObject jsonObject = new JSONObject(dataString);
                // handType 1 means recharge and 2 withdrawal, payType 0 WeChat and 1 Alipay; any
                // other value sets no text, so the recycled view keeps what it showed before.
                int handType = jsonObject.getInt("handType");
                if(handType == 1){
                    typeText.setText(R.string.handle_type_recharge);
                }else if(handType == 2){
                    typeText.setText(R.string.handle_type_withdraw);
                }

                int type = jsonObject.getInt("payType");
                if(type == 0){
                    methodText.setText(R.string.pay_type_wechat);
                }else if(type == 1){
                    methodText.setText(R.string.pay_type_alipay);
                }

                // getDouble always yields a decimal form, so an amount of 50 shows as "50.0元".
                String cash = String.valueOf(jsonObject.getDouble("handCash"))+"元" ;
                amountText.setText(cash);

                long handTime = jsonObject.getLong("handTime");

                String dateString = CommonUtils.formatTime("yyyy-MM-dd HH:mm", handTime);

                timeText.setText(dateString);


            } catch (JSONException e) {
                // getInt, getDouble and getLong throw when a field is missing or of the wrong
                // type, so binding stops at that field and the later text views keep their earlier
                // values.
                e.printStackTrace();
            }

        }

    }
}
