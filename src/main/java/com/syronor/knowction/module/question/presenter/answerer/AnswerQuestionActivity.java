/*
 * An answerer's screen for one question. Starting it loads the issue through getIssueById. If the
 * question is open, the viewer did not ask it, isAnswerQuestion is true and no answer of the
 * viewer's is in progress, it calls firstAnswer at once to claim the question. Otherwise it waits
 * for the grab button. showIssue is the only place that sets journalId, and journalId decides
 * whether the grab button or the answer form is shown. Submitting an answer first uploads the
 * optional camera picture, then sends the text, the picture URL and the star difficulty, and
 * closes the screen on success. Refresh events for this issue reload it while the screen is open.
 */
package com.syronor.knowction.module.question.presenter.answerer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
import com.syronor.knowction.R;
import com.syronor.knowction.UserApi;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.model.JournalBean;
import com.syronor.knowction.widget.RatingStarView;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * One question seen by an answerer: grab it (firstAnswer), then answer it with text and/or a
 * picture and a difficulty, or give it up. Started with question_issue_id; isAnswerQuestion false
 * only shows the question with the grab action, otherwise an open question is grabbed on arrival.
 */
public class AnswerQuestionActivity extends BaseActivity {

    /**
     * The request code for the camera screen's result. It is kept apart from the permission
     * request code 1 used in onRequestPermissionsResult.
     */
    private static final int REQUEST_ANSWER_PICTURE = 2;

    private TextView askerText, priceText, statusText, contentText;
    private ImageView questionImage, answerImage;
    private View grabButton, answerLayout;
    private EditText answerEdit;
    private RatingStarView degreeView;

    /**
     * Several requests below use it, so it is created once in initData.
     */
    private JournalApi journalApi;
    /**
     * journalId is non-null only while the viewer holds an answer in progress. answerPicturePath
     * is null until a camera result arrives, and it selects the upload path in submitAnswer.
     */
    private String issueId, journalId, answerPicturePath;
    /**
     * Both come from intent extras with the defaults true and false. isOwnQuestion keeps the asker
     * from seeing the grab action on their own question.
     */
    private boolean isAnswerQuestion, isOwnQuestion;
    /**
     * The last star count from degreeView. It stays 0 until the stars are touched, and the answer
     * requests send it as text.
     */
    private int degree;

    /** NewIssueHandler posts this with the issue id when the issue changed on the server. */
    private final EventSubscriber statusRefresher = new EventSubscriber() {
        @Override
        public String getEventName() {
            return "refresh_answer_page_status";
        }

        @Override
        public void onEvent(Event e) {
            // Other issues' events are ignored. So are events with no parameters, which means a
            // post without the id never triggers a reload.
            if (e.getParams() != null && e.getParams().length > 0 && issueId.equals(e.getParams()[0])) {
                loadIssue();
            }
        }
    };

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_answer_question, R.drawable.icon_navigation_back,
                R.string.title_answer_question, -1);
    }

    @Override
    protected void initViews() {
        askerText = (TextView) findViewById(R.id.tv_asker_nickname);
        priceText = (TextView) findViewById(R.id.tv_question_price);
        statusText = (TextView) findViewById(R.id.tv_question_status);
        contentText = (TextView) findViewById(R.id.tv_question_content);
        questionImage = (ImageView) findViewById(R.id.iv_question_picture);
        grabButton = findViewById(R.id.btn_grab_question);
        answerLayout = findViewById(R.id.layout_answer);
        degreeView = (RatingStarView) findViewById(R.id.rsv_answer_degree);
        answerEdit = (EditText) findViewById(R.id.et_answer_content);
        answerImage = (ImageView) findViewById(R.id.iv_answer_picture);
        degreeView.setOnRateChangeListener(new RatingStarView.OnRateChangeListener() {
            @Override
            public void onRateChanged(int newRate) {
                // The value is only kept here and is read when the answer is sent.
                degree = newRate;
            }
        });
        grabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                grabIssue();
            }
        });
        findViewById(R.id.btn_answer_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCameraWithPermission(AnswerQuestionActivity.this, REQUEST_ANSWER_PICTURE);
            }
        });
        findViewById(R.id.btn_submit_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer();
            }
        });
        findViewById(R.id.btn_give_up_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveUpAnswer();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // issueId and the flags must be set before registering and loading, because the event
        // handler and the load callback both read them.
        journalApi = dataManager.createService(JournalApi.class);
        issueId = getIntent().getStringExtra("question_issue_id");
        isAnswerQuestion = getIntent().getBooleanExtra("isAnswerQuestion", true);
        isOwnQuestion = getIntent().getBooleanExtra("isOwnQuestion", false);
        // Registering before the first load means a change posted while that load is running still
        // triggers a reload. onDestroy removes the subscriber so events no longer reach a finished
        // screen.
        EventBus.getInstance().register(statusRefresher);
        loadIssue();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(statusRefresher);
        super.onDestroy();
    }

    private void loadIssue() {
        dataManager.enqueue(dataManager.createService(IssueApi.class).getIssueById(issueId), new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                // result.getData() is the issue object itself. Compare the grab reply, where the
                // issue sits under "issues".
                IssueBean issue = IssueParser.parseIssue(result.getData().toString());
                showIssue(issue);
                // showIssue has just set journalId from the fresh list, so a viewer who already
                // holds an answer is not claimed again. Example: status 0, not the asker, no
                // journal of theirs, so firstAnswer is sent.
                if (journalId == null && issue.getStatus() == 0 && isAnswerQuestion && !isOwnQuestion) {
                    grabIssue();
                }
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.showToast(AnswerQuestionActivity.this, errorMsg);
            }
        });
    }

    private void showIssue(final IssueBean issue) {
        // Falls back to the username when the nickname is empty or null.
        askerText.setText(TextUtils.isEmpty(issue.getNickname()) ? issue.getUsername() : issue.getNickname());
        // The cast drops the fraction of the price, so 25.5 is shown as 25.
        priceText.setText(getString(R.string.answer_question_price, (int) issue.getPrice()));
        statusText.setText(issue.getIssueStatusMsg());
        contentText.setText(issue.getDescription());
        // With no picture URL the image is hidden. Otherwise Glide loads the URL.
        if (TextUtils.isEmpty(issue.getImageUrl())) {
            questionImage.setVisibility(View.GONE);
        } else {
            questionImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(issue.getImageUrl()).into(questionImage);
            questionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.previewIssueImage(AnswerQuestionActivity.this, questionImage, issue, false);
                }
            });
        }
        // The viewer offers to answer while the question can still be grabbed.
        questionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.previewIssueImage(AnswerQuestionActivity.this, questionImage, issue, grabButton.getVisibility() == View.VISIBLE);
            }
        });
        // The viewer's own journal still being answered comes first in the list.
        journalId = null;
        // Only the first answer is checked, and an empty or null list leaves journalId null.
        if (issue.getAnswerList() != null && !issue.getAnswerList().isEmpty()) {
            JournalBean journal = issue.getAnswerList().get(0);
            String me = CommonUtils.getPrefString(this, UserPrefKeys.userId);
            // issueStatus 1 and the stored userId matching the answer's username mark the answer
            // as the viewer's own, still being written.
            if (journal.getIssueStatus() == 1 && journal.getUsername().equals(me)) {
                journalId = journal.getJournalId();
            }
        }
        // The grab action is shown only when all three conditions hold. Example: journalId null,
        // status 0 and not the asker shows it. Status 2, or a journal of the viewer's, hides it.
        grabButton.setVisibility(journalId == null && issue.getStatus() == 0 && !isOwnQuestion ? View.VISIBLE : View.GONE);
        // The answer form follows journalId alone, so it appears right after a successful grab.
        answerLayout.setVisibility(journalId == null ? View.GONE : View.VISIBLE);
    }

    /** An issue someone else took first is refused with the server's message. */
    private void grabIssue() {
        // On success the server returns the updated issue under "issues". showIssue then finds the
        // new journal and opens the answer form.
        dataManager.enqueue(journalApi.firstAnswer(issueId), new ApiClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> result) {
                showIssue(IssueParser.parseIssue(result.getData().getAsJsonObject("issues").toString()));
            }

            @Override
            public void onError(String errorMsg) {
                // Reloading shows the question's current state after a failed grab.
                CommonUtils.showToast(AnswerQuestionActivity.this, errorMsg);
                loadIssue();
            }
        });
    }

    private void submitAnswer() {
        // Trimmed text, so input made only of spaces counts as no text.
        final String notes = answerEdit.getText().toString().trim();
        // A text or a picture is required. With neither, nothing is sent.
        if (notes.isEmpty() && answerPicturePath == null) {
            CommonUtils.showToast(this, "请输入答案或拍照作答");
            return;
        }
        // The loading dialog is closed in sendAnswer's callbacks or when the upload fails.
        CommonUtils.showLoading(this, R.string.data_processing);
        // With no picture, the text goes straight to the server and nothing is uploaded.
        if (answerPicturePath == null) {
            sendAnswer(journalApi.answerJournalWithNotes(issueId, journalId, notes, String.valueOf(degree)));
            return;
        }
        // With a picture, it is uploaded first as a multipart "file" part of type image/jpeg. The
        // answer is sent only with the URL returned.
        File file = new File(answerPicturePath);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), file));
        dataManager.enqueue(dataManager.createService(UserApi.class).upload(part), new ApiClient.ResultCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> result) {
                String url = result.getData();
                // With a picture but no text, the answer carries only the difficulty and the URL.
                // With both, it carries the text too.
                sendAnswer(notes.isEmpty() ? journalApi.answerJournal(issueId, journalId, String.valueOf(degree), url)
                        : journalApi.answerJournalWithFile(issueId, journalId, notes, String.valueOf(degree), url));
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.dismissLoading();
                CommonUtils.showToast(AnswerQuestionActivity.this, errorMsg);
            }
        });
    }

    /**
     * Shared by all three answer requests: close the loading dialog, then either close the screen
     * or show the error and keep the form.
     */
    private void sendAnswer(retrofit2.Call<HttpResult<LinkedTreeMap>> call) {
        dataManager.enqueue(call, new ApiClient.ResultCallback<LinkedTreeMap>() {
            @Override
            public void onSuccess(HttpResult<LinkedTreeMap> result) {
                CommonUtils.dismissLoading();
                CommonUtils.showToast(AnswerQuestionActivity.this, "提交答案成功");
                finish();
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.dismissLoading();
                CommonUtils.showToast(AnswerQuestionActivity.this, errorMsg);
            }
        });
    }

    private void giveUpAnswer() {
        // Sends the journalId that showIssue set, and closes the screen once the server accepts.
        dataManager.enqueue(journalApi.giveUpAnswer(journalId), new ApiClient.ResultCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                CommonUtils.showToast(AnswerQuestionActivity.this, "已放弃回答");
                finish();
            }

            @Override
            public void onError(String errorMsg) {
                CommonUtils.showToast(AnswerQuestionActivity.this, errorMsg);
            }
        });
    }

    /** BaseActivity asks for the camera under code 1. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera permission request uses code 1. Once it is granted, the camera opens with
        // this screen's own result code. Every other result goes to BaseActivity.
        if (requestCode == 1 && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera(REQUEST_ANSWER_PICTURE);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera screen returns the file path under "question_picture". A new picture replaces
        // the earlier one, and a cancelled shot keeps it.
        if (requestCode == REQUEST_ANSWER_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            answerPicturePath = data.getStringExtra("question_picture");
            answerImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(new File(answerPicturePath)).into(answerImage);
        }
    }
}
