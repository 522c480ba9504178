/*
 * Logs a user in with a phone number and SMS code, and can also finish binding a WeChat or QQ
 * account to that number. A valid phone number enables the code button, which asks the server to
 * send an SMS. Typing a six-digit code submits it automatically, either as a plain login or, while
 * an unbound third-party user is pending, as a bind. Both paths share loginCallback, which stores
 * the secret and user fields in preferences and then opens either the main screen or the user info
 * screen. Third-party sign-ins arrive as "other_login" EventBus events, and the SMS countdown is
 * saved in onDestroy and restored in initViews through LoginPreferences.
 */
package com.syronor.knowction.module.userLogin.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AppConstants;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonAlertDialog;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.LoginApi;
import com.syronor.knowction.LoginPreferences;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.ShareHelper;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.home.MainV2Activity;
import com.syronor.knowction.widget.CountDownButton;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import retrofit2.Call;

/**
 * 登录界面,用来让用户输入手机验证码注册
 */
public class NewLoginActivity extends Activity implements View.OnClickListener {
    private EditText phoneEditText;
    private EditText codeEditText;
    private ImageView phoneClearIcon;
    private ImageView qqLoginIcon;
    private ImageView wechatIcon;
    private TextView loginStateText;
    private ProgressBar progressBar;
    private CountDownButton verifyCodeButton;
    private Button loginButton;
    /**
     * Set in onCreate before initViews; every call in this class is built and queued through it.
     */
    protected ApiClient requestManager;
    private LoginApi loginService;
    /**
     * Becomes true only when loginCallback gets map data; onDestroy reads it to skip saving the
     * countdown after a successful login.
     */
    private boolean loginSuccess;

    private ShareHelper weChatHelper;
    private IWXAPI wechatLogin;
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so events
     * stop once the screen is gone.
     */
    private OtherLoginListener otherLoginListener = new OtherLoginListener();
    private String bindOpenId = "";
    /**
     * Set by the bind dialog's confirm button and cleared by its cancel button. While it holds a
     * user with isBind false, a typed six-digit code goes to the bind request instead of plain
     * login.
     */
    private UserBean pendingBindUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_code_layout);
        LoginPreferences.setFirstRun(false);
        // Creates the WeChat API object that the WeChat icon's click handler uses later.
        initSdk();
        requestManager = ApiClient.getInstance(this);
        loginService = requestManager.createService(LoginApi.class);
        weChatHelper = ShareHelper.getInstance(getApplicationContext());
        initViews();

        // Registered after initViews, because handling an event may open a dialog or run
        // loginCallback, which uses the views.
        EventBus.getInstance().register(otherLoginListener);
    }

    //初始化控件
    protected void initViews() {
        phoneEditText = (EditText) findViewById(R.id.login_phone_number);
        codeEditText = (EditText) findViewById(R.id.login_verifying_code);
        phoneClearIcon = (ImageView) findViewById(R.id.iv_phonenumber_right);
        qqLoginIcon = (ImageView) findViewById(R.id.iv_login_qq);
        wechatIcon = (ImageView) findViewById(R.id.iv_loginweixin);
        loginStateText = (TextView) findViewById(R.id.tv_login_state);
        progressBar = (ProgressBar) findViewById(R.id.pb_login);
        verifyCodeButton = (CountDownButton) findViewById(R.id.bt_get_verify);
        loginButton = (Button) findViewById(R.id.login_button);

        loginButton.setOnClickListener(this);
        verifyCodeButton.setOnClickListener(this);
        qqLoginIcon.setOnClickListener(this);
        wechatIcon.setOnClickListener(this);

        // The code button starts out unclickable; a prefilled number or a valid number typed into
        // the phone field enables it.
        verifyCodeButton.setClickable(false);
        loginStateText.setVisibility(View.GONE);

        // userId holds the phone number saved by the last successful login, so the field is
        // prefilled with it and the code button is enabled right away.
        String phoneNumber = CommonUtils.getPrefString(NewLoginActivity.this, UserPrefKeys.userId);
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneEditText.setText(phoneNumber);
            phoneEditText.setSelection(phoneNumber.length());
            updateVerifyButton(true);
        }

        //对手机号输入框设置监听，手机号格式正确时才显示右侧图标并启用验证码按钮
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing the last digit of a valid number shows the clear icon and
                // enables the code button, and deleting any digit hides the icon and disables the
                // button again.
                if (s != null && CommonUtils.isPhoneNumber(s.toString())) {
                    if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
                        phoneClearIcon.setVisibility(View.VISIBLE);
                        updateVerifyButton(true);
                    }
                } else {
                    phoneClearIcon.setVisibility(View.INVISIBLE);
                    updateVerifyButton(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on each change that leaves exactly six characters, for example when the
                // sixth digit is typed or "123456" is pasted. onError empties the field, so a
                // failed code has to be typed again before the next attempt.
                if (s != null && s.toString().length() == 6) {
                    // 监听到6位，自动请求登陆
                    String userName = phoneEditText.getText().toString();
                    String code = s.toString();
                    if (checkPhoneNumber(userName)) {
                        progressBar.setVisibility(View.VISIBLE);
                        // A pending user with isBind false means the bind dialog was confirmed, so
                        // this code finishes the bind rather than a plain login.
                        if (pendingBindUser != null && !pendingBindUser.isBind) {
                            loginByCodeAndBind(userName, code, pendingBindUser);
                        } else {
                            loginByCode(userName, code);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This watcher is registered before setText, so restoring a saved number also updates the
        // clear icon and the code button; the countdown continues from the saved number of
        // seconds.
        int codeIntervalTime = LoginPreferences.getTime();
        String phoneNumberSaved = LoginPreferences.getNumber();
        if (codeIntervalTime > 0 && !TextUtils.isEmpty(phoneNumberSaved)) {
            phoneEditText.setText(phoneNumberSaved);
            verifyCodeButton.setStartTime(codeIntervalTime);
        }

        CommonUtils.setClickableAgreementText(this, (TextView) findViewById(R.id.user_agreement_label), getString(R.string.notice_agreement_login), getString(R.string.notice_agreement_link));
    }

    /**
     * Changes only the color and clickable state; disableVerifyButton works on the separate
     * enabled flag.
     */
    private void updateVerifyButton(boolean enabled) {
        verifyCodeButton.setTextColor(enabled ? getResources().getColor(R.color.verify_text_color)
                : getResources().getColor(R.color.common_text_gray_color));
        verifyCodeButton.setClickable(enabled);
    }

    @Override
    public void onClick(View v) {
        String phoneNumber = phoneEditText.getText().toString();
        String code = codeEditText.getText().toString();
        switch (v.getId()) {
            case R.id.login_button:
                // Checks both fields, then always uses the plain login path, even when a bind is
                // pending.
                if (checkPhoneNumber(phoneNumber) && checkVerifyCode(code)) {
                    loginByCode(phoneNumber, code);
                    loginButton.setText(R.string.login_processing);
                }
                break;
            case R.id.bt_get_verify:
                if (checkPhoneNumber(phoneNumber)) {
                    // Moves input away from the phone field to the code field while the SMS is
                    // requested.
                    phoneEditText.setFocusable(false);
                    codeEditText.setFocusable(true);
                    requestVerifyCode(phoneNumber);
                }
                break;
            case R.id.iv_loginweixin:
                if (weChatHelper.isWechatInstalled(getApplicationContext())) {
                    // 发起微信授权登录请求
                    SendAuth.Req request = new SendAuth.Req();
                    // Sends a WeChat auth request through the API object registered in initSdk.
                    request.scope = "snsapi_userinfo";
                    request.state = "wechat_sdk_login";
                    wechatLogin.sendReq(request);
                } else {
                    CommonUtils.showToast(NewLoginActivity.this, "请安装微信客户端！");
                }
                break;
            default:
                break;
        }
    }

    //对手机号进行正则表达式匹配
    private boolean checkPhoneNumber(String phoneNumber) {
        // Shows a toast explaining the failure and returns false for an empty number or one that
        // fails CommonUtils.isPhoneNumber; callers simply stop on false.
        boolean result = false;
        if (TextUtils.isEmpty(phoneNumber)) {
            CommonUtils.showToast(this, "手机号不能为空！");
        } else if (!CommonUtils.isPhoneNumber(phoneNumber)) {
            CommonUtils.showToast(this, "输入的手机号格式错误！");
        } else {
            result = true;
        }
        return result;
    }

    //判断验证码是否为空
    private boolean checkVerifyCode(String code) {
        // Only checks for an empty code; the length rule lives in the code watcher.
        boolean result = false;
        if (TextUtils.isEmpty(code)) {
            CommonUtils.showToast(this, "验证码不能为空！");
        } else {
            result = true;
        }
        return result;
    }

    //验证用户登录，通过监听登录请求返回的数据接口，结实登陆成功与否
    private void loginByCode(final String phoneNumber, String code) {
        // Sends the number, the JPush registration ID and the code; loginCallback keeps the phone
        // number for storing and routing after the reply.
        Call call = loginService.verifyLoginCode(phoneNumber, JPushInterface.getRegistrationID(getApplicationContext()), code);
        requestManager.enqueueWithCode(call, loginCallback(phoneNumber));
    }

    /** What a login's data does: stores the secret and the user, then the main screen or role and subject. */
    private ApiClient.CodedCallback<Object> loginCallback(final String phoneNumber) {
        // Shared by plain login, bind and event-driven sign-in, so all three store the same
        // preferences and route to the same screens.
        return new ApiClient.CodedCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                Context context = AppContext.getInstance().getContext();
                Object data = result.getData();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // Only map-shaped data is processed; any other shape skips storing and routing,
                // and only the push alias below is set.
                if (data instanceof LinkedTreeMap) {
                    LinkedTreeMap<String, Object> dataMap = (LinkedTreeMap) data;
                    // 保存secret
                    String secret = (String) dataMap.get("secret");
                    PrefUtils.putString(context, UserPrefKeys.userLoginTokenSecret, secret);
                    String sciences = (String) dataMap.get("sciences");
                    PrefUtils.putString(AppContext.getInstance().getContext(), UserPrefKeys.authSciences,sciences);
                    // 保存登录用户信息
                    LinkedTreeMap<String, Object> userMap = (LinkedTreeMap) dataMap.get("user");

                    //用户昵称
                    PrefUtils.putString(context, UserPrefKeys.userNickName, (String) userMap.get("nickname"));
                    PrefUtils.putString(context, UserPrefKeys.userAvatarAddr, (String) userMap.get("logo"));
                    PrefUtils.putString(context, UserPrefKeys.userStatusDesc, (String) userMap.get("description"));
                    // Gson turns JSON numbers inside a LinkedTreeMap into Double, so level 3
                    // arrives as 3.0 and intValue gives 3.
                    if (userMap.get("level") != null) {
                        PrefUtils.putInt(context, UserPrefKeys.authLevel, ((Double) userMap.get("level")).intValue());
                    }

                    // 判断用户是否通过验证
                    Double valid = (Double) userMap.get("isValid");
                    // An isValid of 1 marks the user as registered and opens the main screen; any
                    // other value opens NewUserInfoActivity, with the phone number passed as the
                    // userName extra.
                    if (valid.intValue() == 1) {
                        LoginPreferences.setUserRegistered(true);
                        Object role = userMap.get("role");
                        if(role instanceof LinkedTreeMap){
                            double grade = (Double)((LinkedTreeMap) role).get("grade");
                            PrefUtils.putInt(context, UserPrefKeys.userGradeKey, (int)grade);
                        }
                        Intent intent = new Intent(context, MainV2Activity.class);
                        // NEW_TASK is set because the intent is built from the context returned by
                        // AppContext, not from this activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        LoginPreferences.setUserRegistered(false);
                        Intent intent = new Intent(context, NewUserInfoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("userName", phoneNumber);
                        startActivity(intent);
                    }
                    loginSuccess = true;
                    // Clears the saved countdown so the next visit does not restore it.
                    LoginPreferences.saveTime(0);

                    // finish does not stop this method, so the login flags and userId below are
                    // still written.
                    NewLoginActivity.this.finish();
                    PrefUtils.putBoolean(context, "login_state", true);
                    // This is the value initViews reads to prefill the phone field next time.
                    CommonUtils.putPrefString(context, UserPrefKeys.userId, phoneNumber);
                    PrefUtils.putBoolean(context,"un_login_state",false);
                }

                // 设置极光推送
                JPushInterface.setAlias(context, 1, phoneNumber);
            }

            @Override
            public void onError(int errorCode, String msg) {
                // Only error code -1 changes the screen: it shows the message as a toast and as
                // the code field's hint, hides the progress bar and empties the code field. Any
                // other code changes nothing on screen.
                loginSuccess = false;
                if (errorCode == -1) {
                    CommonUtils.showToast(getApplicationContext(), msg);
                    progressBar.setVisibility(View.GONE);
                    codeEditText.setText("");
                    codeEditText.setHint(msg);
                }
            }
        };
    }

    private void loginByCodeAndBind(final String phoneNumber, String code, UserBean userBean) {
        // Same request shape as loginByCode, plus the pending user's openId and type, and it uses
        // the same callback.
        Call call = loginService.bindAccount(phoneNumber, JPushInterface.getRegistrationID(getApplicationContext()), code, userBean.openId, userBean.type);
        requestManager.enqueueWithCode(call, loginCallback(phoneNumber));
    }


    // 请求后台发送验证码
    private void requestVerifyCode(String phoneNumber) {
        if (checkPhoneNumber(phoneNumber)) {
            // 禁用按钮
            disableVerifyButton();
            AccountApi accountAPI = requestManager.createService(AccountApi.class);
            Call call = accountAPI.sendSmsCode(phoneNumber);
            requestManager.enqueueWithCode(call, new ApiClient.CodedCallback<Object>() {
                @Override
                public void onSuccess(HttpResult<Object> result) {
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // On error -1 this shows the message and resets the login button's text;
                    // success needs no handling here.
                    if (errorCode == -1) {
                        CommonUtils.showToast(getApplicationContext(), msg);
                        loginButton.setText(R.string.action_sign_in);
                    }
                }
            });
        }
    }

    public void disableVerifyButton() {
        verifyCodeButton.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(otherLoginListener);
        // The countdown is kept only when the user leaves without logging in.
        if (!loginSuccess) {
            saveVerifyState();
        }
        super.onDestroy();
    }

    //存储计时器的状态，包括手机号和剩余时间
    public void saveVerifyState() {
        // Saves the number and remaining time only while a countdown is running and below its full
        // length. For example, 42 seconds left is saved with the number, while 0 clears the saved
        // time.
        if (verifyCodeButton.getCurrentTime() > 0 && verifyCodeButton.getCurrentTime() < LoginPreferences.codeIntervalSeconds) {
            LoginPreferences.saveNumberAndTime(phoneEditText.getText().toString(), verifyCodeButton.getCurrentTime());
        } else {
            LoginPreferences.saveTime(0);
        }
    }

    // 创建微信接口并注册应用
    private void initSdk() {
        // Creates the WeChat API object and registers this app's ID with it; it must run before
        // the WeChat icon is used.
        wechatLogin = WXAPIFactory.createWXAPI(this, AppConstants.APP_ID, true);
        wechatLogin.registerApp(AppConstants.APP_ID);
    }

    private void showBindDialog(final Activity activity, final UserBean user) {
        CommonAlertDialog builder = new CommonAlertDialog(this, -1);
        builder.setTitle(R.string.other_login);
        // A type of "1" gets the WeChat text; any other type gets the QQ text.
        if ("1".equals(user.type)) {
            builder.setContent("您是首次使用微信登录，需要通过手机号获取验证码进行绑定，绑定成功后下次可直接通过微信账号进行登录！");
        } else {
            builder.setContent("您是首次使用QQ登录，需要通过手机号获取验证码进行绑定，绑定成功后下次可直接通过QQ账号进行登录！");
        }
        builder.setCancelText("取消");
        builder.setConfirmText("开始绑定");
        final Dialog dialog = builder.getDialog();
        builder.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling clears the pending user, so later codes go through plain login.
                bindOpenId = "";
                pendingBindUser = null;
                dialog.dismiss();
            }
        });
        builder.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming only records the user; the bind request is sent later, when a
                // six-digit code is typed.
                bindOpenId = user.openId;
                pendingBindUser = user;
                dialog.dismiss();
            }
        });
    }

    class OtherLoginListener extends EventSubscriber {

        private OtherLoginListener() {
        }

        @Override
        public String getEventName() {
            // Only events published under this name reach onEvent.
            return "other_login";
        }

        @Override
        public void onEvent(Event event) {
            if (event != null) {
                // The first event parameter is cast to UserBean. Users that are already bound get
                // no dialog: the login data that came with them signs them in.
                UserBean userBean = (UserBean) event.getParams()[0];
                if (userBean != null && !userBean.isBind) {
                    showBindDialog(NewLoginActivity.this, userBean);
                } else if (userBean != null) {
                    // In the bound case the second event parameter must be an HttpResult whose
                    // data has a user map; its username is passed to loginCallback where the phone
                    // number goes, so it is saved as userId and used as the push alias.
                    HttpResult<Object> login = (HttpResult<Object>) event.getParams()[1];
                    loginCallback((String) ((LinkedTreeMap) ((LinkedTreeMap) login.getData()).get("user")).get("username")).onSuccess(login);
                }
            }
        }
    }
}
