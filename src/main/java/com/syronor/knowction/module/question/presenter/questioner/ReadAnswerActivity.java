/*
 * Locates the question and redraws the page from the server on every change. The id comes either
 * directly or from a page-by-page search of the asker's records for the one whose first answer has
 * the given journal id. showIssue fills the page and chooses the visible actions from the
 * question's status and its first answer's status. A successful accept, reject, cancel or urgent
 * action calls loadIssue again, and accept or reject also opens the evaluation screen. The event
 * subscriber and the countdown timer live until onDestroy, and a push for this question reloads
 * it.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.IssueApi;
import com.syronor.knowction.IssueParser;
import com.syronor.knowction.JournalApi;
import com.syronor.knowction.MyIssuesApi;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.model.JournalBean;
import com.syronor.knowction.module.question.presenter.answerer.EditExtraAnswerActivity;
import com.syronor.knowction.module.userInfoNew.evaluation.EvaluationUserActivity;
import com.syronor.knowction.widget.RoundImageView;

/**
 * The asker's view of one question: its state and countdown, the answer, and what the asker can do
 * with them. Started with "extra_key_issue_id", or with the int "extra_key_journal_id" of an answer
 * to one of the asker's questions.
 */
public class ReadAnswerActivity extends BaseActivity implements View.OnClickListener {

    private TextView statusView;
    private TextView countdownView;
    private TextView priceView;
    private TextView descriptionView;
    private ImageView issuePicture;
    private View answerLayout;
    private RoundImageView answererAvatar;
    private TextView answererName;
    private TextView degreeView;
    private TextView answerView;
    private ImageView answerPicture;
    private View cancelButton;
    private View urgentButton;
    private View rejectButton;
    private View acceptButton;
    private View chatButton;

    /**
     * Stays null until the journal search finds the question, so pushes are ignored until then.
     */
    private String issueId;
    /**
     * 0 when the intent has no such extra; only findIssueOfJournal reads it.
     */
    private int journalId;
    private IssueBean issue;
    /**
     * The first answer, or null when there is none or it was given up; the accept, reject and
     * answer-picture handlers read it.
     */
    private JournalBean answer;
    /**
     * Replaced on each showIssue and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;

    /**
     * A push about this question (finished, withdrawn) reloads it.
     */
    private final EventSubscriber statusSubscriber = new EventSubscriber() {
        @Override
        public String getEventName() {
            return "refresh_issue_page_status";
        }

        @Override
        public void onEvent(Event e) {
            // The first event parameter carries the question id.
            if (issueId != null && issueId.equals(e.getParams()[0])) {
                loadIssue();
            }
        }
    };

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_read_answer, R.drawable.icon_navigation_back, R.string.title_read_answer, -1);
    }

    @Override
    protected void initViews() {
        statusView = (TextView) findViewById(R.id.tv_issue_status);
        countdownView = (TextView) findViewById(R.id.tv_issue_countdown);
        priceView = (TextView) findViewById(R.id.tv_issue_price);
        descriptionView = (TextView) findViewById(R.id.tv_issue_description);
        issuePicture = (ImageView) findViewById(R.id.iv_issue_picture);
        answerLayout = findViewById(R.id.layout_answer);
        answererAvatar = (RoundImageView) findViewById(R.id.iv_answerer_avatar);
        answererName = (TextView) findViewById(R.id.tv_answerer_name);
        degreeView = (TextView) findViewById(R.id.tv_answer_degree);
        answerView = (TextView) findViewById(R.id.tv_answer_content);
        answerPicture = (ImageView) findViewById(R.id.iv_answer_picture);
        cancelButton = findViewById(R.id.btn_cancel_issue);
        urgentButton = findViewById(R.id.btn_urgent_issue);
        rejectButton = findViewById(R.id.btn_reject_answer);
        acceptButton = findViewById(R.id.btn_accept_answer);
        chatButton = findViewById(R.id.btn_extra_answer);
        cancelButton.setOnClickListener(this);
        urgentButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        issuePicture.setOnClickListener(this);
        answerPicture.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        issueId = getIntent().getStringExtra("extra_key_issue_id");
        journalId = getIntent().getIntExtra("extra_key_journal_id", 0);
        EventBus.getInstance().register(statusSubscriber);
        // An issue id takes precedence over a journal id; the journal search starts at page 0.
        if (issueId != null) {
            loadIssue();
        } else {
            findIssueOfJournal(0);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(statusSubscriber);
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * The stored user id, which the journal and read-mark requests take as the user name.
     */
    private String userName() {
        return CommonUtils.getPrefString(this, UserPrefKeys.userId);
    }

    private void loadIssue() {
        dataManager.enqueue(dataManager.createService(IssueApi.class).getIssueById(issueId), new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                showIssue(IssueParser.parseIssue(result.getData().toString()));
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.showToast(ReadAnswerActivity.this, errorMsg);
            }
        });
    }

    /**
     * No call takes a journal id, so the asker's records are searched page by page for the
     * question whose answer it is.
     */
    private void findIssueOfJournal(final int page) {
        dataManager.enqueue(dataManager.createService(JournalApi.class).getMyJournal(userName(), page), new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                // A missing or empty page ends the search with a not-found toast, since no earlier
                // page held the answer.
                JsonArray issues = result.getData().getAsJsonArray("issues");
                if (issues == null || issues.size() == 0) {
                    CommonUtils.showToast(ReadAnswerActivity.this, getString(R.string.toast_answer_not_found));
                    return;
                }
                for (int i = 0; i < issues.size(); i++) {
                    IssueBean bean = IssueParser.parseIssue(issues.get(i).toString());
                    // Only each question's first answer is compared, as a string against the int
                    // id; for example, journal id 42 matches a first answer whose journal id is
                    // "42".
                    if (bean.getAnswerList() != null
                            && String.valueOf(journalId).equals(bean.getAnswerList().get(0).getJournalId())) {
                        issueId = bean.getIssueId();
                        showIssue(bean);
                        return;
                    }
                }
                // A page with no match requests the next one, so the search runs until it finds a
                // match, gets an empty page or hits an error.
                findIssueOfJournal(page + 1);
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.showToast(ReadAnswerActivity.this, errorMsg);
            }
        });
    }

    private void showIssue(IssueBean issue) {
        // A reply that arrives after the screen has closed has nothing to show (Glide refuses a destroyed activity).
        if (isDestroyed()) return;
        // Stored so the issue-picture click can pass the whole question to the preview.
        this.issue = issue;
        // An unread question is marked read; the null callback means the reply is ignored.
        if (issue.getIsRead() == 0) {
            dataManager.enqueue(dataManager.createService(MyIssuesApi.class).updateIssuesRead(userName(), issueId), null);
        }
        answer = issue.getAnswerList() == null ? null : issue.getAnswerList().get(0);
        // A given-up answer is no answer: the question waits for the next answerer.
        if (answer != null && answer.getIssueStatus() == 5) answer = null;
        statusView.setText(issue.getIssueStatusMsg());
        // The price is shown as a whole number; 2.0 shows as 2.
        priceView.setText(getString(R.string.read_answer_price, (int) issue.getPrice()));
        descriptionView.setText(issue.getDescription());
        showPicture(issuePicture, issue.getImageUrl());
        // Only an open question, status 0, counts down; any other status passes 0, which hides the
        // countdown.
        showCountdown(issue.getStatus() == 0 ? issue.getRemainingTime() : 0);
        answerLayout.setVisibility(answer == null ? View.GONE : View.VISIBLE);
        if (answer != null) {
            Glide.with(this).load(answer.getAvatarPath()).placeholder(R.drawable.user_photo).into(answererAvatar);
            answererName.setText(answer.getNickname());
            // Answer status 1 shows an in-progress text in place of the content, with the degree
            // left blank.
            if (answer.getIssueStatus() == 1) {
                answerView.setText(R.string.read_answer_answering);
                degreeView.setText("");
            } else {
                answerView.setText(answer.getDescription());
                degreeView.setText(getString(R.string.read_answer_degree, answer.getDegree()));
            }
            showPicture(answerPicture, answer.getImageUrl());
        }
        // Cancel and urgent need an open question. Accept and reject need question status 1 with a
        // first answer in status 2. Chat needs any shown answer.
        boolean open = issue.getStatus() == 0;
        boolean answered = issue.getStatus() == 1 && answer != null && answer.getIssueStatus() == 2;
        cancelButton.setVisibility(open ? View.VISIBLE : View.GONE);
        urgentButton.setVisibility(open ? View.VISIBLE : View.GONE);
        rejectButton.setVisibility(answered ? View.VISIBLE : View.GONE);
        acceptButton.setVisibility(answered ? View.VISIBLE : View.GONE);
        chatButton.setVisibility(answer == null ? View.GONE : View.VISIBLE);
    }

    private void showPicture(ImageView view, String url) {
        if (TextUtils.isEmpty(url)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            Glide.with(this).load(url).into(view);
        }
    }

    private void showCountdown(long remaining) {
        // The previous timer is cancelled first, because showIssue runs again after every reload.
        if (countDownTimer != null) countDownTimer.cancel();
        countdownView.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE);
        if (remaining <= 0) return;
        countDownTimer = new CountDownTimer(remaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125000 ms left gives 125 s, shown as 2 minutes and 5 seconds.
                long seconds = millisUntilFinished / 1000;
                countdownView.setText(getString(R.string.notice_remaining_time, seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                // The timer ends with onFinish rather than a final tick at zero, so the zeros are
                // set here and the view stays visible.
                countdownView.setText(getString(R.string.notice_remaining_time, 0, 0));
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept_answer:
                configAnswer(1);
                break;
            case R.id.btn_reject_answer:
                configAnswer(0);
                break;
            case R.id.iv_issue_picture:
                CommonUtils.previewIssueImage(this, issuePicture, issue, false);
                break;
            case R.id.iv_answer_picture:
                // This picture sits inside answerLayout, which is hidden when answer is null, so a
                // click here has an answer.
                CommonUtils.openImageDetail(this, answerPicture, answer.getImageUrl());
                break;
            case R.id.btn_extra_answer:
                startActivity(new Intent(this, EditExtraAnswerActivity.class).putExtra("extra_key_issue_id", issueId));
                break;
            case R.id.btn_cancel_issue:
                cancelIssue();
                break;
            case R.id.btn_urgent_issue:
                // A successful urgent request reloads the question so the page shows its new
                // state.
                dataManager.enqueue(dataManager.createService(MyIssuesApi.class).urgentIssues(issueId), new ApiClient.ResultCallback<Object>() {
                    @Override
                    public void onSuccess(HttpResult<Object> result) {
                        CommonUtils.showToast(ReadAnswerActivity.this, getString(R.string.toast_issue_urgent));
                        loadIssue();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        CommonUtils.showToast(ReadAnswerActivity.this, errorMsg);
                    }
                });
                break;
        }
    }

    /**
     * Accepting pays the answerer, rejecting refunds the asker; either way the question is closed.
     */
    private void configAnswer(final int isCorrect) {
        // Sends the first answer's journal id, with isCorrect 1 to accept and 0 to reject.
        dataManager.enqueue(dataManager.createService(IssueApi.class).configAnswer(issueId, answer.getJournalId(), isCorrect), new ApiClient.ResultCallback<LinkedTreeMap>() {
            @Override
            public void onSuccess(HttpResult<LinkedTreeMap> result) {
                CommonUtils.showToast(ReadAnswerActivity.this,
                        getString(isCorrect == 1 ? R.string.toast_answer_accepted : R.string.toast_answer_rejected));
                // Other screens listening for this event refresh their closed-questions list.
                EventBus.getInstance().post(new Event("refresh_issue_closed_tab_list"));
                loadIssue();
                // The evaluation screen gets the answerer's user name and this question's id.
                startActivity(new Intent(ReadAnswerActivity.this, EvaluationUserActivity.class)
                        .putExtra("key_username_be_commented", answer.getUsername()).putExtra("key_issueid_be_commented", issueId));
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.showToast(ReadAnswerActivity.this, errorMsg);
            }
        });
    }

    private void cancelIssue() {
        dataManager.enqueue(dataManager.createService(IssueApi.class).cancelIssue(issueId), new ApiClient.ResultCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                CommonUtils.showToast(ReadAnswerActivity.this, getString(R.string.toast_issue_canceled));
                // Other screens listening for this event refresh their canceled-questions list
                // before this page reloads.
                EventBus.getInstance().post(new Event("refresh_issue_canceled_tab_list"));
                loadIssue();
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.showToast(ReadAnswerActivity.this, errorMsg);
            }
        });
    }
}
