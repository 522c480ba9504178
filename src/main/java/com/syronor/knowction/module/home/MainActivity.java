package com.syronor.knowction.module.home;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AppActivityStack;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.BasePopupWindow;
import com.syronor.knowction.CommonAlertDialog;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.LoginApi;
import com.syronor.knowction.LoginManager;
import com.syronor.knowction.Logger;
import com.syronor.knowction.MessageApi;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.UserService;
import com.syronor.knowction.activity.ClientServiceActivity;
import com.syronor.knowction.activity.SettingActivity;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.camera.CameraActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.home.adapter.IssueStateListAdapter;
import com.syronor.knowction.module.home.answerer.presenter.AnswererFragment;
import com.syronor.knowction.module.home.student.presenter.UserInfoFragment;
import com.syronor.knowction.module.money.MyPurseActivity;
import com.syronor.knowction.module.msgcenter.model.NewQuestionInfo;
import com.syronor.knowction.module.msgcenter.presenter.MessageCenterActivity;
import com.syronor.knowction.module.msgcenter.presenter.QuestionMessageActivity;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.module.question.presenter.questioner.QuestionRecordActivity;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.syronor.knowction.module.userInfoNew.EditUserInfoActivity;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;
import com.syronor.knowction.msgpush.MessageRecord;
import com.syronor.knowction.widget.MyProgressBar;
import com.syronor.knowction.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import retrofit2.Call;

/**
 * 应用首页活动.
 * <p>每次该活动显示时，统计未读缓存消息数量并刷新显示.</p>
 * <p>笔记：
 * <ul>
 *  <li>getSupportFragmentManager().beginTransaction().replace(fragmentHolderID, fragmentObj);</li>
 * </ul>
 * </p>
 */

public class MainActivity extends BaseActivity implements View.OnClickListener, MyProgressBar.CountdownProgressListener{

    /**
     * isActive is static, so it reflects whichever MainActivity instance changed it last. It is
     * set true in initViews and onResume, and false in onStop and onDestroy.
     */
    public static boolean isActive = false;
    View titleLayout;
    private TextView navQuestionRecord, navMyPurse, navSystemMsg, navSettingText, navClientService, enterUserCenter;
    private TextView rechargedAccountText, diliuCoinText, incomeText, versionText;

    private RoundImageView avatarImage;
    private TextView nickNameText;

    private TextView noticeStatusText;

    private int userRole;
    private View noticeLayout;
    private TextView noticeActionText, noticeContentText, msgCountLabel;

    private final int NOTICE_NEW_QUESTION = 0;
    private final int NOTICE_NO_ANSWER = 1;
    private final int NOTICE_HAS_ANSWER = 2;
    private int noticeType = NOTICE_NEW_QUESTION;

    private String issueId;
    private int journalId;
    private MyProgressBar countDownClock;
    private boolean answerEditing = false;
    private AnswerBroadcastReceiver answerReceiver;
    private boolean logoutDialogShown = false;
    private  BasePopupWindow issuePopup;
    private double diliuAmount, incomeAmount;
    private FirstAnsweredHandler firstAnsweredHandler =new FirstAnsweredHandler();
    private ReceiveAnswerHandler receiveAnswerHandler = new ReceiveAnswerHandler();
    boolean isStudent;
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        refreshMessageCount();
        loadUserAccount();
        // Falls back to "Nick Name" when no nickname is stored.
        nickNameText.setText(PrefUtils.getString(this, UserPrefKeys.userNickName, "Nick Name"));
    }

    /**
     * Counts the current user's unread rows (msgStatus 0) in the local LitePal store. The badge
     * hides at zero and otherwise shows the exact count, for example "3".
     */
    private void refreshMessageCount() {
        List<MessageRecord> msgInfoList = DataSupport.where("username = ? and msgStatus = 0",
                CommonUtils.getPrefString(this, UserPrefKeys.userId)).find(MessageRecord.class);
        if (msgInfoList.size() > 0) {
            msgCountLabel.setVisibility(View.VISIBLE);
            msgCountLabel.setText(String.valueOf(msgInfoList.size()));
        } else {
            msgCountLabel.setVisibility(View.GONE);
        }

        // This check runs only while the has-answer notice is visible. The notice hides as soon as
        // no unread msgType "18" rows remain for the user, for example on a later onResume after
        // those rows stop being unread.
        if (noticeType == NOTICE_HAS_ANSWER && noticeLayout.getVisibility() == View.VISIBLE){
            List<MessageRecord> answerMessages = DataSupport.where("username = ? and msgStatus = 0 and msgType = ?",
                    CommonUtils.getPrefString(this, UserPrefKeys.userId), "18").find(MessageRecord.class);
            Logger.debug("MainActivity", "there are unread answer messages=" + answerMessages);
            if (answerMessages == null || answerMessages.size() < 1) {
                noticeLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(firstAnsweredHandler);
        EventBus.getInstance().unregister(receiveAnswerHandler);
        isActive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(answerReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_main);

        // Registered here and unregistered in onDestroy, so both handlers keep receiving events
        // while the activity is stopped.
        EventBus.getInstance().register(firstAnsweredHandler);
        EventBus.getInstance().register(receiveAnswerHandler);
    }

    @Override
    protected void initViews() {
        int authLevel = PrefUtils.getInt(AppContext.getInstance().getContext(), UserPrefKeys.authLevel, 0);
        // An authLevel of 0, which is also the default when none is stored, selects the student
        // layout. Any other value selects the answerer layout. The role decides the fragment,
        // title colour, icons, divider line and status text.
        isStudent = (authLevel == 0);

        Fragment fragment = null;
        if(isStudent){
            fragment = UserInfoFragment.newInstance(this, UserInfoFragment.class.getCanonicalName());
        }else {
            fragment = AnswererFragment.newInstance(this, AnswererFragment.class.getCanonicalName());
        }
        // replace swaps whatever fragment is already in layout_main_content instead of adding a
        // second one on top.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_content, fragment).commit();

        findViewById(R.id.view_line).setVisibility(isStudent ? View.GONE : View.VISIBLE);
        titleLayout = findViewById(R.id.main_title_layout);
        titleLayout.setBackgroundColor(Color.parseColor(isStudent ? "#00d2d7" : "#ffffff"));

        titleLayout.setOnClickListener(this);
        ImageView imgUser = (ImageView)findViewById(R.id.home_page_nav_btn);
        imgUser.setImageResource(isStudent ? R.drawable.user_avatar_student : R.drawable.user_avatar);
        imgUser.setOnClickListener(this);
        ImageView imgMsg = (ImageView) findViewById(R.id.home_page_msg_btn);
        imgMsg.setImageResource(isStudent ? R.drawable.message_white : R.drawable.message_blue);
        imgMsg.setOnClickListener(this);
        msgCountLabel = (TextView) findViewById(R.id.home_page_msg_count_label);
        countDownClock = (MyProgressBar) findViewById(R.id.count_down_clock_view);
        if(isStudent) {
            countDownClock.setBgPaintColor(Color.parseColor("#00d2d7"));
        }
        countDownClock.setCountdownProgressListener(this);

        noticeStatusText = (TextView) findViewById(R.id.tv_notice_question_status);
        if(!isStudent){
            noticeStatusText.setText(R.string.answerer_title);
        }


        navQuestionRecord = (TextView) findViewById(R.id.nav_question_record);
        navMyPurse = (TextView) findViewById(R.id.nav_my_purse);
        navSystemMsg = (TextView) findViewById(R.id.nav_system_msg);
        navSettingText = (TextView) findViewById(R.id.nav_setting);
        navClientService = (TextView)findViewById(R.id.nav_client_service);
        enterUserCenter = (TextView)findViewById(R.id.enter_user_center);
        rechargedAccountText = (TextView)findViewById(R.id.tv_recharged_account);
        diliuCoinText = (TextView)findViewById(R.id.tv_diliu_coin);
        incomeText = (TextView)findViewById(R.id.tv_come);
        versionText= (TextView)findViewById(R.id.tv_version);
        navQuestionRecord.setOnClickListener(this);
        navMyPurse.setOnClickListener(this);
        navSystemMsg.setOnClickListener(this);
        navSettingText.setOnClickListener(this);
        navClientService.setOnClickListener(this);
        enterUserCenter.setOnClickListener(this);

        noticeActionText = (TextView) findViewById(R.id.tv_main_page_notice_action);
        noticeContentText = (TextView) findViewById(R.id.tv_main_page_notice_content);
        noticeLayout = findViewById(R.id.notice_question_layout);
        noticeLayout.setOnClickListener(this);

        userRole = PrefUtils.getInt(this, UserPrefKeys.userGradeKey, 0);
        findViewById(R.id.btn_exit_user_center).setOnClickListener(this);

        avatarImage = (RoundImageView) findViewById(R.id.user_profile_avatar);
        nickNameText = (TextView) findViewById(R.id.user_nick_name);

        avatarImage.setOnClickListener(this);
        nickNameText.setOnClickListener(this);

        isActive = true;
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        Glide.with(this).load(
                PrefUtils.getString(this, UserPrefKeys.userAvatarAddr, null)
        ).placeholder(R.drawable.user_photo).into(avatarImage);

        // On the forced-logout path nothing in the else branch runs. No receivers are registered,
        // answerReceiver stays null, and the version label is left unset.
        if (getIntent().getBooleanExtra("key_account_has_logout", false) && !logoutDialogShown) {
            showForceLogoutDialog();
        } else {
            String issueId = getIntent().getStringExtra("key_msg_issue_id");
            // An intent carrying key_msg_issue_id opens the new-question notice at once. The ID is
            // kept for the tap on that notice.
            if (!TextUtils.isEmpty(issueId)) {
                this.issueId = issueId;
                this.noticeType = NOTICE_NEW_QUESTION;
                noticeLayout.setVisibility(View.VISIBLE);
                noticeActionText.setText(R.string.main_page_notice_action_new_question);
                noticeContentText.setText(R.string.main_page_notice_content_new_question);
            }

            registerReceivers();

            versionText.setText("version:"+CommonUtils.getVersionName(this));
        }
    }

    private void showForceLogoutDialog() {
        // The flag is set before the dialog is built, so a MESSAGE_ACCOUNT_LOGOUT broadcast
        // arriving meanwhile does not open a second dialog. logoutToLogin and handleLoginResult
        // clear it again.
        logoutDialogShown = true;
        final CommonAlertDialog builder = new CommonAlertDialog(this, -1);
        builder.setTitle(R.string.notice_logout);
        builder.setContent("您的账号已在其他设备登录，您已被迫下线");
        builder.setCancelText("退出");
        builder.setConfirmText("重新登录");
        final Dialog dialog = builder.getDialog();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back press (repeat count 0) is consumed, so the back key cannot
                // close the dialog and the user has to pick exit or re-login. Repeats from a held
                // key are not consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        builder.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutToLogin();
                dialog.dismiss();
            }
        });
        builder.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // relogin with current user token.
                reloginWithToken();
                dialog.dismiss();
            }
        });
    }

    private void reloginWithToken() {
        final String userId = CommonUtils.getPrefString(this, UserPrefKeys.userId);
        final String registrationID = JPushInterface.getRegistrationID(getApplicationContext());
        final LoginApi loginApi = dataManager.createService(LoginApi.class);
        // Re-login takes two steps. The stored login secret is first exchanged for a token, then
        // login is called with that token and this device's push registration ID.
        Call<HttpResult<String>> call = loginApi.getToken(
                userId, PrefUtils.getString(this, UserPrefKeys.userLoginTokenSecret, "")
        );
        dataManager.enqueue(call, new ApiClient.ResultCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> data) {
                String token = data.getData();
                Call<HttpResult<Object>> loginCall = loginApi.login(userId, registrationID, token);
                dataManager.enqueueWithCode(loginCall, new ApiClient.CodedCallback<Object>() {
                    @Override
                    public void onSuccess(HttpResult<Object> data) {
                        handleLoginResult(data, userId);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // For error codes -3 and -4 the token is fetched once more and login is
                        // retried a single time. Any failure in that second round, and any other
                        // error code here, ends at the login screen.
                        if (errCode == -3 || errCode == -4) {
                            Call<HttpResult<String>> call = loginApi.getToken(
                                    userId, PrefUtils.getString(MainActivity.this, UserPrefKeys.userLoginTokenSecret, "")
                            );
                            dataManager.enqueue(call, new ApiClient.ResultCallback<String>() {
                                @Override
                                public void onSuccess(HttpResult<String> data) {
                                    String tokenNew = data.getData();
                                    Call<HttpResult<Object>> loginCall = loginApi.login(userId, registrationID, tokenNew);
                                    dataManager.enqueueWithCode(loginCall, new ApiClient.CodedCallback<Object>() {
                                        @Override
                                        public void onSuccess(HttpResult<Object> data) {
                                            handleLoginResult(data, userId);
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg) {
                                            logoutToLogin();
                                        }
                                    });
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    logoutToLogin();
                                }
                            });
                        } else {
                            logoutToLogin();
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                logoutToLogin();
            }
        });
    }

    private void logoutToLogin() {
        // Cleared so a later forced-logout broadcast can show the dialog again. login_state is set
        // false here and set true only in handleLoginResult.
        logoutDialogShown = false;
        PrefUtils.putBoolean(this, "login_state", false);
        finish();
        Intent intent = new Intent(this, NewLoginActivity.class);
        // The login screen starts with NEW_TASK and RESET_TASK_IF_NEEDED and fades in, after this
        // activity has been finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void handleLoginResult(HttpResult<Object> data, String userId) {
        Object loginData = data.getData();
        // the response carries the login secret, so its content is not logged
        Logger.info("MainActivity", "loginByToken response received");

        // Only a JsonObject body can replace the stored secret. Any other body, or JSON
        // without "secret" (which throws and is caught), leaves the old secret in place and skips
        // the push alias. login_state is still set to true below.
        if (loginData instanceof JsonObject) {
            JsonObject response = (JsonObject) loginData;
            try {
                JSONObject jsonObj = new JSONObject(response.toString());
                String token = jsonObj.getString("secret");
                PrefUtils.putString(MainActivity.this, UserPrefKeys.userLoginTokenSecret, token);
                JPushInterface.setAlias(getApplicationContext(), 1, userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PrefUtils.putBoolean(MainActivity.this, "login_state", true);
        // The user ID is written back together with login_state, so both reflect the account that
        // just logged in again.
        CommonUtils.putPrefString(MainActivity.this, UserPrefKeys.userId, userId);
        logoutDialogShown = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.user_profile_avatar:
                Intent intent = new Intent(this, EditUserInfoActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.home_page_nav_btn:
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.openDrawer(GravityCompat.START);
                break;

            case R.id.home_page_msg_btn:
                startActivity(new Intent(this, QuestionMessageActivity.class));
                break;

            case R.id.notice_question_layout:
                // The notice type picks the target screen: a new question opens answering with
                // issueId, no answer opens the question record, and has-answer opens the answer
                // with journalId. The notice hides after any tap.
                switch (noticeType) {
                    case NOTICE_NEW_QUESTION:
                        Intent answerIntent = new Intent(this, AnswerQuestionActivity.class);
                        answerIntent.putExtra("question_issue_id", issueId);
                        startActivity(answerIntent);
                        break;
                    case NOTICE_NO_ANSWER:
                        startActivity(new Intent(this, QuestionRecordActivity.class));
                        break;
                    case NOTICE_HAS_ANSWER:
                        Intent readIntent = new Intent(this, ReadAnswerActivity.class);
                        readIntent.putExtra("extra_key_journal_id", journalId);
                        startActivity(readIntent);
                        break;
                    default:
                        break;
                }
                noticeLayout.setVisibility(View.GONE);

                break;
            case R.id.btn_exit_user_center:
                closeDrawer();
                break;
            case R.id.nav_question_record:
                startActivity(new Intent(this, QuestionRecordActivity.class));
                break;
            case R.id.nav_system_msg:
                startActivity(new Intent(this, MessageCenterActivity.class));
                break;
            case R.id.nav_setting:
                AppActivityStack.getInstance().addActivity(this);
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.enter_user_center:
                startActivityForResult(
                        new Intent(this, EditUserInfoActivity.class), 0
                );
                break;
            case R.id.nav_my_purse:
                startActivity(new Intent(this, MyPurseActivity.class));
                break;
            case R.id.nav_client_service:
                startActivity(new Intent(this, ClientServiceActivity.class));
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The result for request code 1 counts as granted only when exactly one permission
                // came back granted. On denial nothing happens.
                boolean granted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    openCamera(-1);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void openCamera(int requestCode) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("take_question_picture", true);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is shared by the avatar and user-center entries. Only an OK result
        // reloads the avatar and nickname from preferences.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Glide.with(this).load(
                    PrefUtils.getString(this, UserPrefKeys.userAvatarAddr, null)
            ).placeholder(R.drawable.user_photo).into(avatarImage);
            nickNameText.setText(PrefUtils.getString(this, UserPrefKeys.userNickName, "Nick Name"));
        }
    }

    @Override
    public void onProgress(int progress) {
        if (progress == 0) {
            // count down has finished
            if (!answerEditing) {
                noticeStatusText.setVisibility(View.GONE);
                noticeType = NOTICE_NO_ANSWER;
                noticeLayout.setVisibility(View.VISIBLE);
                noticeActionText.setText(R.string.main_page_notice_action_no_answer);
                noticeContentText.setText(R.string.main_page_notice_content_no_answer);
            }
        }
    }

    private void closeDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    private void registerReceivers() {
        answerReceiver = new AnswerBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        // Each action added here is dispatched by a case in AnswerBroadcastReceiver.onReceive. A
        // new action needs an entry in both places.
        filter.addAction("com.syronor.knowction.MESSAGE_RECEIVED_ACTION");
        filter.addAction("com.syronor.knowction.ANSWER_RECEIVED");
        filter.addAction("com.syronor.knowction.VOICE_ASK_MSG");
        filter.addAction("com.syronor.knowction.VOICE_ANSWER_MSG");
        filter.addAction("com.syronor.knowction.COUNT_DOWN_TIME_ACTION");
        filter.addAction("com.syronor.knowction.RESPONSE_ANSWER_ACTION");
        filter.addAction("com.syronor.knowction.MESSAGE_ACCOUNT_LOGOUT");
        filter.addAction("com.syronor.knowction.USER_AVATAR_CHANGE");
        filter.addAction("com.syronor.knowction.ACCOUNT_CHANGE_ACTION");

        LocalBroadcastManager.getInstance(this).registerReceiver(
                answerReceiver, filter
        );
    }

    private void loadUserAccount() {
        AccountApi accountApi = dataManager.createService(AccountApi.class);
        Call<HttpResult<Object>> call = accountApi.getAccount(CommonUtils.getPrefString(this, UserPrefKeys.userId));
        dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> data) {

                Object objects = data.getData();
                // Any other body shape leaves the three balance labels unchanged.
                if (objects instanceof  LinkedTreeMap){
                    LinkedTreeMap treeMap = (LinkedTreeMap)objects;
                    // Gson maps untyped JSON numbers to Double inside a LinkedTreeMap, hence the
                    // casts. The keys must match the response exactly as spelled here. Doubles
                    // print with a decimal, so 10 shows as "10.0元".
                    double rechargeAmount = (Double)treeMap.get("rechargeAcount");
                    incomeAmount = (Double)treeMap.get("incomeAcount");
                    diliuAmount = (Double)treeMap.get("diliuAcount");
                    incomeText.setText(incomeAmount + "元");
                    diliuCoinText.setText(diliuAmount+"个");
                    rechargedAccountText.setText(rechargeAmount+"元");
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Any error code starts the login flow. Because loadUserAccount runs on every
                // onResume, each resume with a failing call starts it again.
                LoginManager.startLogin();
            }
        });
    }

    private void showIssueStatePopup(){
            final BasePopupWindow.PopupGravity gravity = new BasePopupWindow.PopupGravity(384);
                // Any earlier popup is dismissed and dropped first, so at most one issue-state
                // list is open.
                if(issuePopup !=null){
                    if(issuePopup.getPopupWindow().isShowing()){
                    issuePopup.getPopupWindow().dismiss();
                }
                issuePopup = null;
            }

        issuePopup = new BasePopupWindow(MainActivity.this,R.layout.pop_issue_state_list_layout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT){
            @Override
            protected void init(final Context context) {
                RecyclerView recyclerView = (RecyclerView) getContentView().findViewById(R.id.rv_issue_state_list);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);

                DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                divider.setDrawable(context.getResources().getDrawable(R.drawable.list_divider));
                recyclerView.addItemDecoration(divider);

                final IssueStateListAdapter adapter = new IssueStateListAdapter();
                recyclerView.setAdapter(adapter);

                MessageApi service = dataManager.createService(MessageApi.class);
                Call<HttpResult<JsonArray>> call = service.queryMessages(CommonUtils.getPrefString(context, UserPrefKeys.userId),0);
                dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<JsonArray>() {
                    @Override
                    public void onSuccess(HttpResult<JsonArray> data) {
                        // The popup appears only after the query succeeds with a non-empty body.
                        // On error it is never shown.
                        if(!TextUtils.isEmpty( data.getData().toString())){
                            List<NewQuestionInfo> messageList =
                                    new Gson().fromJson( data.getData().toString(), new TypeToken<ArrayList<NewQuestionInfo>>() {
                                    }.getType());
                            adapter.setItems(messageList);
                            showAtAnchor(titleLayout,gravity,0,0);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {

                    }
                });
            }
        };
        issuePopup.getPopupWindow().setAnimationStyle(R.style.animAlpha);

}

    class FirstAnsweredHandler extends EventSubscriber {

        @Override
        public String getEventName() {
            return "issue_been_first_answered";
        }

        @Override
        public void onEvent(Event event) {
            if (event != null) {
                // The event's first parameter must be an IssueBean. Only status 1 shows the
                // answering hint and makes the status text open the issue-state popup when tapped.
                IssueBean issue = (IssueBean) event.getParams()[0];
                if (issue != null && issue.getStatus() == 1) {
                    noticeStatusText.setVisibility(View.VISIBLE);
                    noticeStatusText.setText(R.string.notify_answer_ing);
                    noticeStatusText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showIssueStatePopup();
                        }
                    });
                }
            }
        }
    }

    class ReceiveAnswerHandler extends EventSubscriber {

        @Override
        public String getEventName() {
            return "event_receive_answer";
        }

        @Override
        public void onEvent(Event event) {
            if (event != null) {
                noticeStatusText.setVisibility(View.VISIBLE);
                if(isStudent){
                    noticeStatusText.setText(null);
                }else{
                    noticeStatusText.setText(R.string.answerer_title);
                }

                // Removing the listener stops the status text from opening the popup that
                // FirstAnsweredHandler attached.
                noticeStatusText.setOnClickListener(null);
            }
        }
    }

    class AnswerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (actionName != null) {
                switch (actionName) {
                    case "com.syronor.knowction.ANSWER_RECEIVED":
                        if (noticeStatusText != null) {
                            noticeStatusText.setVisibility(View.GONE);
                        }
                        // Defaults to 0 when the extra is absent, and that 0 is what a tap on the
                        // notice passes to ReadAnswerActivity.
                        journalId = intent.getIntExtra("key_received_question", 0);
                        // noticeType must be set to NOTICE_HAS_ANSWER before refreshMessageCount
                        // runs below. That call hides this same notice again when the user has no
                        // unread rows with msgType "18", so the notice only stays up if such a row
                        // is already stored.
                        noticeType = NOTICE_HAS_ANSWER;
                        noticeLayout.setVisibility(View.VISIBLE);
                        noticeActionText.setText(R.string.main_page_notice_action_has_answer);
                        noticeContentText.setText(R.string.main_page_notice_content_has_answer);
                        refreshMessageCount();
                        break;
                    case "com.syronor.knowction.MESSAGE_RECEIVED_ACTION":
                        noticeType = NOTICE_NEW_QUESTION;
                        noticeLayout.setVisibility(View.VISIBLE);
                        noticeActionText.setText(R.string.main_page_notice_action_new_question);
                        noticeContentText.setText(R.string.main_page_notice_content_new_question);
                        // issueId becomes null when the extra is missing, and a tap on the notice
                        // then passes null on.
                        issueId = intent.getStringExtra("key_msg_issue_id");
                        refreshMessageCount();
                        break;
                    case "com.syronor.knowction.RESPONSE_ANSWER_ACTION":
                        answerEditing = true;
                        // Stopping the clock and setting answerEditing both keep onProgress from
                        // showing the no-answer notice. A notice already on screen is hidden.
                        countDownClock.stop();
                        if (noticeStatusText != null) {
                            noticeStatusText.setVisibility(View.VISIBLE);
                            noticeStatusText.setText("答题者正在编辑答案...");
                        }
                        if (noticeLayout.getVisibility() == View.VISIBLE) {
                            noticeLayout.setVisibility(View.GONE);
                        }
                        break;
                    case "com.syronor.knowction.COUNT_DOWN_TIME_ACTION":
                        int countDownTime = intent.getIntExtra("count_down_time", -1);
                        if (countDownTime > 0 && countDownClock != null) {
                            // The extra is in minutes and the clock takes milliseconds, so 5
                            // becomes 5 * 60 * 1000 = 300000. The product is int arithmetic and
                            // overflows above 35791 minutes. A missing extra defaults to -1 and,
                            // like 0, is ignored.
                            countDownClock.setTimeMillis(countDownTime * 60 * 1000);
                            countDownClock.start();

                            noticeStatusText.setVisibility(View.VISIBLE);
                            noticeStatusText.setText("正在匹配答题者...");


                        }
                        break;
                    case "com.syronor.knowction.VOICE_ASK_MSG":
                    case "com.syronor.knowction.VOICE_ANSWER_MSG":
                        refreshMessageCount();
                        break;
                    case "com.syronor.knowction.MESSAGE_ACCOUNT_LOGOUT":
                        if (!logoutDialogShown) {
                            showForceLogoutDialog();
                        }
                        break;
                    case "com.syronor.knowction.USER_AVATAR_CHANGE":
                        String userHeadImagePath = intent.getStringExtra("user_avatar_file_path");
                        // The path is stored before the upload starts, so initData and
                        // onActivityResult load this local file until the avatar changes again.
                        PrefUtils.putString(MainActivity.this, UserPrefKeys.userAvatarAddr, userHeadImagePath);
                        UserService.getInstance().uploadAvatar(userHeadImagePath);
                        Glide.with(context).load(userHeadImagePath).thumbnail(0.1f).into(avatarImage);
                        break;
                    case "com.syronor.knowction.ACCOUNT_CHANGE_ACTION":
                        break;
                }
            }
        }
    }

}
