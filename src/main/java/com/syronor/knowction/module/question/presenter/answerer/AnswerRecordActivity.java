/*
 * Lists the current user's answer journals as a paged list and opens EditExtraAnswerActivity for a
 * tapped row. loadData asks JournalApi for one server page at a time, appends the Gson objects to
 * the inherited dataList and tells the list view whether more pages exist; the view holder turns
 * each object into row text. The status labels are set up in initData and read when rows are
 * bound.
 */
package com.syronor.knowction.module.question.presenter.answerer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.google.gson.JsonObject;
import com.syronor.knowction.JournalApi;
import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseListActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.widget.recyclerview.BaseViewHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * 展示解答过的习题列表
 */

public class AnswerRecordActivity extends BaseListActivity<JsonObject> {

    /**
     * Static, so the page counter is shared by every instance of this activity and outlives it;
     * list page 1 resets it to 0, so the server sees zero-based pages.
     */
    private static int pageNumber = 0;

    private SparseArray<String> statusLabels;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_question_record, R.drawable.icon_navigation_back, R.string.title_answer_record, -1);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        recyclerView.refresh();
        // Keys 0 to 3 are the issuesStatus values; any other value gets null from SparseArray.get.
        statusLabels = new SparseArray<>();
        statusLabels.put(0, "未抢答");
        statusLabels.put(1, "进行中");
        statusLabels.put(2, "未完成");
        statusLabels.put(3, "已完成");
    }

    @Override
    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question_record, parent, false);
        return new AnswerViewHolder(itemView);
    }

    @Override
    public void loadData(int page) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        if (page == 1) {
            pageNumber = 0;
        }
        // The post-increment sends the current counter and advances it before the reply arrives:
        // page 1 requests server page 0, the next load requests 1.
        Call<HttpResult<ArrayList<JsonObject>>> journalCall = dataManager.createService(JournalApi.class).getMyJournalList(userName, pageNumber++);
        dataManager.enqueue(journalCall, new ApiClient.ResultCallback<ArrayList<JsonObject>>() {
            @Override
            public void onSuccess(HttpResult<ArrayList<JsonObject>> response) {
                ArrayList<JsonObject> journals = response.getData();
                Logger.debug("Journals", "getJournals response body:" + journals);
                // The old rows are cleared only once a refresh reply arrives, so they stay on
                // screen while it loads.
                if (page == 1) {
                    dataList.clear();
                }
                // A null or empty page ends paging; a non-empty one allows another load.
                if (journals != null && journals.size() != 0) {
                    recyclerView.setHasMore(true);
                    dataList.addAll(journals);
                    adapter.notifyDataSetChanged();
                } else {
                    recyclerView.setHasMore(false);
                }
                // Both outcomes end the loading state of the list.
                recyclerView.finishLoading();
            }

            @Override
            public void onError(String errMsg) {
                Logger.debug("Journals", "getJournals fail Msg:" + errMsg);
                recyclerView.finishLoading();
            }
        });
    }

    /**
     * Holds the six text views of one row and fills them from dataList by position.
     */
    class AnswerViewHolder extends BaseViewHolder {
        TextView categoryText;
        TextView publishTimeText;
        TextView resolverText;
        TextView costTimeText;
        TextView costFeeText;
        TextView progressText;

        AnswerViewHolder(View itemView) {
            super(itemView);
            categoryText = (TextView) itemView.findViewById(R.id.tv_issue_category_name);
            publishTimeText = (TextView) itemView.findViewById(R.id.tv_issue_publish_time);
            resolverText = (TextView) itemView.findViewById(R.id.tv_issue_resolver);
            costTimeText = (TextView) itemView.findViewById(R.id.tv_issue_cost_time);
            costFeeText = (TextView) itemView.findViewById(R.id.tv_issue_cost_fee);
            progressText = (TextView) itemView.findViewById(R.id.tv_issue_progress_status);
        }

        @Override
        protected void bindData(int position) {
            // The Gson object is reparsed as org.json through its text so getInt and getString can
            // be used; a missing key or wrong type throws JSONException, which stops binding and
            // leaves the remaining views with whatever this recycled row showed before.
            JsonObject journal = dataList.get(position);
            String jsonString = journal.toString();

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                int category = jsonObject.getInt("category");
                String subject = subjectNames.get(category);
                categoryText.setText(subject);

                Object startTimeObj = jsonObject.get("startTime");
                // A startTime sent as a string shows a dash; otherwise the value is formatted as
                // month-day hour:minute.
                if (startTimeObj instanceof String) {
                    publishTimeText.setText("-");
                } else {
                    publishTimeText.setText(CommonUtils.formatTime("MM-dd HH:mm", (Long) startTimeObj));
                }

                Object priceObj = jsonObject.get("price");
                // The text colour is set on every bind, since rows are recycled.
                costFeeText.setTextColor(Color.BLACK);
                costFeeText.setText("赏金" + priceObj + "元");

                int issuesStatus = jsonObject.getInt("issuesStatus");
                Object payStatusObj = jsonObject.get("payStatus");
                // A payStatus sent as a string counts as 0.
                int payStatus = payStatusObj instanceof String ? 0 : (Integer) payStatusObj;
                resolverText.setText(String.format(getString(R.string.str_label_issue_reporter), jsonObject.getString("nickname")));
                costTimeText.setText(String.format(getString(R.string.str_label_issue_cost_time), CommonUtils.formatTime("mm:ss", jsonObject.getLong("useTime"))));

                // Status 2 together with payStatus 2 shows the paid label in place of the status
                // label.
                if (issuesStatus == 2 && payStatus == 2) {
                    progressText.setText("已支付");
                } else {
                    progressText.setText(statusLabels.get(issuesStatus));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onItemClick(View itemView, int position) {
            JsonObject journal = dataList.get(position);
            String jsonString = journal.toString();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                int journalId = jsonObject.getInt("id");
                // Opens EditExtraAnswerActivity for this journal and its issue (the chat loads the
                // conversation by issue) with the answerer flag set. If there is no id, nothing opens.
                Intent editExtraAnswerIntent = new Intent(AnswerRecordActivity.this, EditExtraAnswerActivity.class);
                editExtraAnswerIntent.putExtra("extra_key_journal_id", journalId);
                editExtraAnswerIntent.putExtra("extra_key_issue_id", jsonObject.getString("issuesId"));
                editExtraAnswerIntent.putExtra("extra_key_is_answerer", true);
                startActivity(editExtraAnswerIntent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
