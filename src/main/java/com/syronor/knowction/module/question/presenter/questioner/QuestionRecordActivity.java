/*
 * Lists the issues the current user has asked as a paged list and lets each row be sent to the
 * issue corner, reopened or followed by a new question. loadData fetches one server page from
 * JournalApi, parses each entry of its issues array into an IssueBean and appends it to dataList;
 * the view holder then picks the status text and action button from the issue status. Tapping a
 * row opens ReadAnswerActivity for a result, and any result from it reloads the list from page 1.
 * Send times are kept in preferences under each issue id and throttle repeat sends.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.bumptech.glide.Glide;
import com.syronor.knowction.IssueParser;
import com.google.gson.JsonObject;
import com.syronor.knowction.JournalApi;
import com.syronor.knowction.Logger;
import com.syronor.knowction.MyIssuesApi;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseListActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.QuestionActivity;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.model.JournalBean;
import com.syronor.knowction.widget.recyclerview.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * 展示已经提交的习题记录。
 */

public class QuestionRecordActivity extends BaseListActivity<IssueBean> {


    /**
     * Static, so the server page counter is shared by every instance; list page 1 resets it to 0.
     */
    private static int pageNumber = 0;
    /**
     * Links the startActivityForResult call in onItemClick to the check in onActivityResult.
     */
    private int answerRequestCode = 100;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_question_record, R.drawable.icon_navigation_back, R.string.title_question_record, -1);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        recyclerView.refresh();
    }

    @Override
    protected BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_questions_layout, parent, false);
        return new QuestionRecordViewHolder(itemView);
    }

    @Override
    public void loadData(int page) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        if (page == 1) {
            pageNumber = 0;
        }
        // The post-increment sends the current counter and advances it at once, so page 1 asks for
        // server page 0 and the next load for page 1.
        Call<HttpResult<JsonObject>> issueCall = dataManager.createService(JournalApi.class).getMyJournal(userName, pageNumber++);
        dataManager.enqueue(issueCall, new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> response) {
                JsonObject issueResponse = response.getData();
                // On a refresh the old rows are dropped only when the reply arrives.
                if (page == 1) {
                    dataList.clear();
                }
                JSONArray issueArray = null;
                try {
                    // The Gson data is reparsed as org.json; a missing issues key throws
                    // JSONException and is handled in the catch below.
                    JSONObject jsonObject = new JSONObject(issueResponse.toString());
                    issueArray = jsonObject.getJSONArray("issues");
                    if (issueArray != null && issueArray.length() > 0) {
                        for (int i = 0; i < issueArray.length(); i++) {
                            JSONObject issue = issueArray.getJSONObject(i);
                            // Each entry goes through IssueParser as text, one IssueBean per array
                            // element, in server order.
                            IssueBean issueBean = IssueParser.parseIssue(issue.toString());
                            dataList.add(issueBean);
                        }
                        // Any non-empty page allows another load; an empty array ends paging.
                        recyclerView.setHasMore(true);
                        adapter.notifyDataSetChanged();
                    } else {
                        recyclerView.setHasMore(false);
                    }
                } catch (JSONException e) {
                    // Rows added before the failing entry stay in the list, and the paging flag
                    // keeps its previous value.
                    Logger.error(e.getMessage());
                    adapter.notifyDataSetChanged();
                }
                Logger.debug("Issues", "getIssues response body:" + response.getData());
                recyclerView.finishLoading();
            }

            @Override
            public void onError(String errMsg) {
                Logger.debug("Issues", "getIssues fail Msg:" + errMsg);
                // A failed request marks the list as having no more pages.
                recyclerView.setHasMore(false);
                recyclerView.finishLoading();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from ReadAnswerActivity reloads the list, so status changes made there
        // show up.
        if (requestCode == answerRequestCode) {
            if (recyclerView != null) {
                // 刷新列表、更新状态
                recyclerView.refresh();
            }
        }
    }

    class QuestionRecordViewHolder extends BaseViewHolder {
        TextView statusText;
        TextView descriptionText;
        ImageView photoView;
        TextView publishTimeText;
        TextView actionButton;


        QuestionRecordViewHolder(View itemView) {
            super(itemView);
            statusText = (TextView) itemView.findViewById(R.id.tv_question_status_desc);
            descriptionText = (TextView) itemView.findViewById(R.id.tv_question_desc);
            photoView = (ImageView) itemView.findViewById(R.id.iv_question_image);
            publishTimeText = (TextView) itemView.findViewById(R.id.tv_question_publish_time);
            actionButton = (TextView) itemView.findViewById(R.id.tv_question_action);
        }

        @Override
        protected void bindData(int position) {
            IssueBean issueBean = dataList.get(position);
            String desc = issueBean.getDescription();
            // Null or empty text hides its view.
            if (desc == null || TextUtils.isEmpty(desc)) {
                descriptionText.setVisibility(View.GONE);
            } else {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(desc);
            }

            // Rows without an image URL hide the photo; with one, Glide's SOURCE strategy caches
            // the downloaded original on disk.
            String photoUrl = issueBean.getImageUrl();
            if (TextUtils.isEmpty(photoUrl)) {
                photoView.setVisibility(View.GONE);
            } else {
                photoView.setVisibility(View.VISIBLE);
                Glide.with(QuestionRecordActivity.this)
                        .load(photoUrl)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(photoView);
            }

            // The update time is what is shown as the publish time.
            publishTimeText.setText(CommonUtils.formatTime("MM月dd日 HH:mm", issueBean.getUpdateTime()));

            // 更新action+status显示
            actionButton.setTextColor(Color.parseColor("#333333"));
            final int status = issueBean.getStatus();
            final String issueId = issueBean.getIssueId();
            // The issue id is stored as the button's tag so a send reply can check that the
            // recycled button still shows the same issue.
            actionButton.setTag(issueId);
            // A status outside 0 to 4 matches no case, so the status text and button keep what
            // this recycled row showed before.
            switch (status) {
                case 0: // 未被抢答
                case 4:
                    statusText.setText("未被抢答");
                    // A stored send time above 0 means this issue was sent before, so the button
                    // offers an update instead of a first send.
                    long lastSendTime = PrefUtils.getLong(QuestionRecordActivity.this, issueId, 0L);
                    actionButton.setVisibility(View.VISIBLE);
                    if (lastSendTime > 0) {
                        actionButton.setText(R.string.action_text_update_to_issue_corner);
                    } else {
                        actionButton.setText(R.string.action_text_send_to_issue_corner);
                    }
                    actionButton.setBackgroundResource(R.drawable.selector_verifying_btn_bg);
                    actionButton.setOnClickListener(buildCornerClickListener(issueId));
                    break;
                case 1: // 正在解答
                    statusText.setText("正在解答");
                    actionButton.setVisibility(View.GONE);
                    // With at least one answer, the status text is replaced by one naming the
                    // first answer's nickname.
                    List<JournalBean> answerList = issueBean.getAnswerList();
                    if (answerList != null && answerList.size() > 0) {
                        JournalBean answer = answerList.get(0);
                        String nickname = answer.getNickname();
                        statusText.setText(getString(R.string.issue_status_editing_answer, nickname));
                    }
                    break;
                case 2: // 答题失败
                    statusText.setText("答题失败");
                    // Same button handling as statuses 0 and 4, with a different status text.
                    long lastSendTime0 = PrefUtils.getLong(QuestionRecordActivity.this, issueId, 0L);
                    actionButton.setVisibility(View.VISIBLE);
                    if (lastSendTime0 > 0) {
                        actionButton.setText(R.string.action_text_update_to_issue_corner);
                    } else {
                        actionButton.setText(R.string.action_text_send_to_issue_corner);
                    }
                    actionButton.setBackgroundResource(R.drawable.selector_verifying_btn_bg);
                    actionButton.setOnClickListener(buildCornerClickListener(issueId));
                    break;
                case 3: // 问题已解决
                    statusText.setText("问题已解决");
                    actionButton.setText("再问一题");
                    actionButton.setVisibility(View.VISIBLE);
                    // Context.getColor exists from API 23; older versions read the colour through
                    // Resources.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        actionButton.setTextColor(getColor(R.color.login_btn_color_normal));
                    } else {
                        actionButton.setTextColor(getResources().getColor(R.color.login_btn_color_normal));
                    }
                    actionButton.setBackgroundResource(R.drawable.selector_askmore_btn_bg);
                    // Asking again opens a fresh QuestionActivity without any issue data.
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent questionIntent = new Intent(QuestionRecordActivity.this, QuestionActivity.class);
                            startActivity(questionIntent);

                        }
                    });
                    break;
            }
        }

        // Sends the issue to the issue corner, at most once every five minutes
        @NonNull
        private View.OnClickListener buildCornerClickListener(final String issueId) {
            return new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    long lastSendTime = PrefUtils.getLong(QuestionRecordActivity.this, issueId, 0L);
                    // 5 * 60 * 1000 is 300000 ms: a send 200000 ms ago shows a toast instead; an
                    // issue never sent reads 0, so the gap is the whole current time and the send
                    // goes ahead.
                    if (System.currentTimeMillis() - lastSendTime < 5 * 60 * 1000) {
                        CommonUtils.showToast(QuestionRecordActivity.this, getString(R.string.toast_update_to_issue_corner));
                    } else {
                        MyIssuesApi issuesService = dataManager.createService(MyIssuesApi.class);
                        dataManager.enqueue(issuesService.putIssuesCorner(issueId), new ApiClient.ResultCallback<Object>() {
                            @Override
                            public void onSuccess(HttpResult<Object> response) {
                                Logger.debug("Issues", "putIssuesCorner: " + response.getData());
                                CommonUtils.showToast(QuestionRecordActivity.this, "发送成功！");
                                // The button is hidden only if its tag still holds this issue, as
                                // the row may have been rebound while the request ran.
                                if (issueId.equalsIgnoreCase((String) v.getTag())) {
                                    v.setVisibility(View.GONE);
                                }
                                // The send time is stored only on success, so a failed send can be
                                // retried at once.
                                PrefUtils.putLong(QuestionRecordActivity.this, issueId, System.currentTimeMillis());
                            }

                            // A failed send shows nothing.
                            @Override
                            public void onError(String errMsg) {

                            }
                        });
                    }
                }
            };
        }

        /**
         * Opens ReadAnswerActivity for the tapped issue with answerRequestCode, so its return
         * triggers the refresh in onActivityResult.
         */
        @Override
        protected void onItemClick(View itemView, int position) {
            IssueBean issueBean = dataList.get(position);
            String issueId = issueBean.getIssueId();
            Intent readAnswerIntent = new Intent(QuestionRecordActivity.this, ReadAnswerActivity.class);
            readAnswerIntent.putExtra("extra_key_issue_id", issueId);

            // 更新状态使用
            startActivityForResult(readAnswerIntent, answerRequestCode);
        }
    }
}
