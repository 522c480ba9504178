/*
 * Runs a cash-out screen where the user enters an amount, picks Alipay or WeChat, and has the
 * amount checked against the balance passed in the launching intent before that channel's
 * authorization starts. On the Alipay path, auth info is fetched from the server and AuthTask runs
 * on a worker thread; its result map goes to authHandler on the main thread, which parses it with
 * AuthResult, confirms the auth code with the server and then asks for the password. On the WeChat
 * path, a SendAuth request is sent, and the returned code arrives as a "recharge_code" event on
 * the EventBus, handled by RechargeCodeListener, which opens the same password dialog. The
 * password is RSA-encrypted with a key fetched from the server before the withdraw call is made.
 * withdrawAmount, set in onClick, is shared by the dialog display and the submitted request.
 */
package com.syronor.knowction.module.money;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;
import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.AliPayApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonAlertDialog;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.AppConstants;
import com.syronor.knowction.DecimalInputFilter;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.EventSubscriber;
import com.syronor.knowction.PasswordDialogBuilder;
import com.syronor.knowction.R;
import com.syronor.knowction.RsaUtils;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.Logger;
import com.syronor.knowction.WxPayApi;
import com.syronor.knowction.activity.AuthenticatingActivity;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.widget.PasswordEditView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import retrofit2.Call;

public class WithdrawActivity extends BaseActivity implements View.OnClickListener {

    private EditText withdrawAmountEdit;
    private TextView noticeView;
    private CheckBox aliCheckBox;
    private CheckBox weixinCheckBox;
    /**
     * Balance read from the launching intent in initData; it is 0 when the extra is absent, so
     * every withdraw attempt then fails the 20 minimum check in onClick.
     */
    private double accountBalance;
    /**
     * Whole-yuan part of the balance, truncated by the cast: 19.99 becomes 19, which is under 20
     * and disables the button in initData.
     */
    private int balanceInt;
    private double withdrawAmount;//提现金额
    /**
     * Starts at 1 in initData, and the two checkbox listeners switch it between 1 and 0.
     */
    private int payChannel;//支付方式：1 支付宝，0 微信，2 未选择
    private TextView timesOutView;
    /**
     * Registered in onCreate and unregistered in onDestroy, so WeChat codes are only handled while
     * this screen exists.
     */
    private RechargeCodeListener rechargeCodeListener = new RechargeCodeListener();
    /**
     * Held so the withdraw error callback can clear the typed password; it stays null until
     * showPasswordInput first runs.
     */
    private PasswordEditView passwordView;
    /**
     * 是否可提现
     */
    private boolean canOutTimes;

    /**
     * Used by authHandler for preferences and toasts.
     */
    private Activity activity;
    /**
     * Read from the userId preference and sent as the user argument of the Alipay calls; the
     * WeChat withdraw call does not send it.
     */
    private String userToken;
    private Button withdrawButton;

    /**
     * Created in initLayout through initSdkHelper, so it exists before any click can reach
     * requestWechatLogin.
     */
    private IWXAPI wechatApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here, before any click, ensures a code sent back by WeChat finds a
        // subscriber.
        EventBus.getInstance().register(rechargeCodeListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching a finished activity and
        // its dialogs.
        EventBus.getInstance().unregister(rechargeCodeListener);
        super.onDestroy();
    }

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_withdraw, R.drawable.icon_navigation_back, R.string.title_withdraw, -1);
        activity = this;
        // The WeChat API must be registered before requestWechatLogin can send an auth request.
        initSdkHelper();
    }

    @Override
    protected void initViews() {
        withdrawAmountEdit = (EditText) findViewById(R.id.edit_withdraw_amount);
        noticeView = (TextView) findViewById(R.id.tv_withdraw_notice);
        timesOutView = (TextView) findViewById(R.id.tv_times_out);
        aliCheckBox = (CheckBox) findViewById(R.id.btn_checked_alirecharge);
        weixinCheckBox = (CheckBox) findViewById(R.id.btn_checked_weixinrecharge);

        // When the flag is false or missing, the times-out notice is shown and the text watcher
        // below keeps the button unclickable whatever is typed.
        canOutTimes = getIntent().getBooleanExtra("can_out_times", false);
        if (canOutTimes) {
            timesOutView.setVisibility(View.GONE);
        } else {
            timesOutView.setVisibility(View.VISIBLE);
        }

        withdrawButton = (Button) findViewById(R.id.btn_withdraw_cash);
        withdrawButton.setOnClickListener(this);
        findViewById(R.id.tv_withdraw_notice_).setOnClickListener(this);

        InputFilter[] filters = {new DecimalInputFilter()};
        withdrawAmountEdit.setFilters(filters);
        // Opens the keyboard with the screen, since the amount field is the first thing the user
        // fills in.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        withdrawAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only for non-empty text with canOutTimes true; this can
                // re-enable a button that initData disabled for a low balance, so onClick still
                // checks the balance itself.
                if (s != null && s.length() > 0) {
                    if (canOutTimes) {
                        withdrawButton.setClickable(true);
                        withdrawButton.setBackgroundResource(R.drawable.selector_login_btn_bg);
                    } else {
                        withdrawButton.setBackgroundResource(R.drawable.shape_login_btn_bg_init);
                        withdrawButton.setClickable(false);
                    }

                } else {
                    withdrawButton.setBackgroundResource(R.drawable.shape_login_btn_bg_init);
                    withdrawButton.setClickable(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        withdrawAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the cursor only while the field has focus.
                withdrawAmountEdit.setCursorVisible(hasFocus);
            }
        });
        setPayChannelListeners();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        accountBalance = getIntent().getDoubleExtra("get_my_account_balance", 0);

        // String.valueOf on a double always keeps a decimal part, so a balance of 20 is shown as
        // "20.0" and 35.5 as "35.5".
        String charge = String.valueOf(accountBalance);
        String balanceNotice = String.format(getString(R.string.notice_account_balance), charge);
        noticeView.setText(balanceNotice);
        balanceInt = (int) accountBalance;
        //初始化提现按钮是否可以点击
        if (balanceInt < 20) {
            withdrawButton.setBackgroundResource(R.drawable.shape_login_btn_bg_init);
            withdrawButton.setClickable(false);
        }

        userToken = CommonUtils.getPrefString(this, UserPrefKeys.userId);

        // Defaults to Alipay, the same value the Alipay checkbox listener sets.
        payChannel = 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 is the one used when the password-error dialog opens
        // AuthenticatingActivity; after it returns, the keyboard is brought back so the user can
        // retype the password.
        if (requestCode == 5) {
            toggleSoftInputDelayed(400L);
        }
    }


    private void setPayChannelListeners() {
        // The two boxes act as a radio pair: each click forces its own box checked, even if it was
        // already checked, and clears the other box.
        weixinCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weixinCheckBox.setChecked(true);
                aliCheckBox.setChecked(false);
                payChannel = 0;
            }
        });

        aliCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weixinCheckBox.setChecked(false);
                aliCheckBox.setChecked(true);
                payChannel = 1;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_withdraw_cash:
                // The checks run in this order and stop at the first failure: empty input, balance
                // under 20, amount under 20, amount over balance, no channel chosen. For example,
                // with a balance of 50, an input of 15 fails the minimum check and 60 fails the
                // balance check.
                String moneyStr = withdrawAmountEdit.getText().toString();
                if (TextUtils.isEmpty(moneyStr)) {
                    CommonUtils.showToast(this, "请输入提现金额");
                    return;
                }

                if (20.0 > accountBalance) {
                    CommonUtils.showToast(this, "提现时收入须不小于20元！");
                    return;
                }
                withdrawAmount = Double.valueOf(moneyStr);
                if (withdrawAmount < 20.0) {
                    CommonUtils.showToast(this, "提现金额须不小于20元！");
                    return;
                }
                if (withdrawAmount > accountBalance) {
                    CommonUtils.showToast(this, "提现金额大于收入！");
                    return;
                }
                if (payChannel == 2) {
                    CommonUtils.showToast(this, "请选择提现到哪里！");
                    return;
                }
                hideSoftInput();
                // Channel 1 asks the server for Alipay auth info; the callback built with 1 is the
                // one that actually starts the AuthTask thread.
                if (payChannel == 1) {
                    AliPayApi aliPayApi = dataManager.createService(AliPayApi.class);
                    dataManager.enqueueWithCode(aliPayApi.getUserAuthority(), createAlipayAuthCallback(1));
                } else if (payChannel == 0) {
                    // The WeChat result does not come back here; it arrives later as a
                    // recharge_code event handled by RechargeCodeListener.
                    requestWechatLogin();
                }
                break;
            case R.id.tv_withdraw_notice_:
                // Fills in the full balance and moves the cursor to the end; a balance of 35.5
                // becomes the text "35.5".
                withdrawAmountEdit.setText(String.valueOf(accountBalance));
                withdrawAmountEdit.setSelection(withdrawAmountEdit.getText().length());
                break;
        }
    }

    private void initSdkHelper() {
        // The third argument asks the SDK to check the app signature, and registerApp uses the
        // same app id.
        wechatApi = WXAPIFactory.createWXAPI(this, AppConstants.APP_ID, true);
        wechatApi.registerApp(AppConstants.APP_ID);
    }

    private void requestWechatLogin() {
        SendAuth.Req authRequest = new SendAuth.Req();
        // The state string is echoed back by WeChat with the auth response.
        authRequest.scope = "snsapi_userinfo";
        authRequest.state = "wechat_sdk_recharge";
        wechatApi.sendReq(authRequest);
    }

    @NonNull
    private ApiClient.CodedCallback<String> createAlipayAuthCallback(final int channel) {
        return new ApiClient.CodedCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> result) {
                if (channel == 1) {
                    // The server-built auth info string is passed unchanged to authV2.
                    final String authInfo = result.getData();
                    Runnable authRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // 构造AuthTask 对象
                            AuthTask authTask = new AuthTask(WithdrawActivity.this);
                            // 调用授权接口，获取授权结果
                            Map<String, String> result = authTask.authV2(authInfo, true);

                            Message msg = new Message();
                            msg.obj = result;
                            // The map is handed to authHandler because the parsing, toasts and
                            // further requests must run on the main thread.
                            authHandler.sendMessage(msg);
                        }
                    };
                    // 异步调用
                    Thread authThread = new Thread(authRunnable);
                    authThread.start();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                CommonUtils.showToast(WithdrawActivity.this, message);
                Logger.error("Withdraw", "withdraw failure, errorCode:" + errorCode + ", msg:" + message);
            }
        };
    }

    @NonNull
    private ApiClient.CodedCallback<Object> createWithdrawCallback() {
        return new ApiClient.CodedCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                CommonUtils.showToast(WithdrawActivity.this, "提现成功！");
                // The local broadcast lets other screens refresh the account before this one
                // closes.
                LocalBroadcastManager.getInstance(WithdrawActivity.this).sendBroadcast(new Intent("com.syronor.knowction.ACCOUNT_CHANGE_ACTION"));
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                Logger.error("Withdraw", "withdraw failure, errorCode:" + errorCode + ", msg:" + message);
                // For error code -1 the typed password is cleared and a dialog is offered: cancel
                // reopens the keyboard to retype, and confirm opens AuthenticatingActivity with
                // request code 5, which onActivityResult handles. Any other code is only shown as
                // a toast.
                if (errorCode == -1) {
                    if (passwordView != null) {
                        passwordView.setText("");
                    }
                    final CommonAlertDialog alertDialog = new CommonAlertDialog(WithdrawActivity.this, -1);
                    alertDialog.setTitle(-1);
                    alertDialog.setContent(R.string.msg_content_password_error);
                    alertDialog.setCancelText(R.string.action_text_reedit_password);
                    alertDialog.setConfirmText(R.string.action_text_reset_password);
                    final Dialog dialog = alertDialog.getDialog();
                    alertDialog.setOnConfirmClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(WithdrawActivity.this, AuthenticatingActivity.class);
                            startActivityForResult(intent, 5);
                        }
                    });
                    alertDialog.setOnCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            toggleSoftInputDelayed(300L);
                        }
                    });
                } else {
                    CommonUtils.showToast(WithdrawActivity.this, message);
                }
            }
        };
    }

    /**
     * Fetches a fresh key pair on every submit, builds an RSA public key from its modulus and
     * exponent strings and encrypts the password. If encryption throws, nothing is sent and no
     * message is shown. Alipay is sent the user token and no code, while WeChat is sent the auth
     * code and no token.
     */
    private void submitWithdraw(final int channel, final String password, final double amount, final String code) {
        final AccountApi accountApi = dataManager.createService(AccountApi.class);
        dataManager.enqueue(accountApi.getKeyPair(), new ApiClient.ResultCallback<LinkedTreeMap>() {
            @Override
            public void onSuccess(HttpResult<LinkedTreeMap> result) {
                LinkedTreeMap data = result.getData();
                Logger.error("Withdraw", "getKeyPair response data=" + data);
                String exponent = (String) data.get("exponent");
                String modulus = (String) data.get("modulus");
                Logger.error("Withdraw", "exponent=" + exponent);
                Logger.error("Withdraw", "modulus=" + modulus);
                RSAPublicKey publicKey = RsaUtils.parsePublicKey(modulus, exponent);
                Logger.error("Withdraw", "publicKey=" + publicKey);
                String encryptedPassword = null;
                try {
                    encryptedPassword = RsaUtils.encrypt(publicKey, password);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (encryptedPassword != null) {
                    if (channel == 1) {
                        AliPayApi aliPayApi = dataManager.createService(AliPayApi.class);
                        Call call = aliPayApi.withdrawAlipay(userToken, encryptedPassword, amount);
                        dataManager.enqueueWithCode(call, createWithdrawCallback());
                    } else if (channel == 0) {
                        WxPayApi wxPayApi = dataManager.createService(WxPayApi.class);
                        Call call = wxPayApi.wechatCash(encryptedPassword, code, amount);
                        dataManager.enqueueWithCode(call, createWithdrawCallback());
                    }
                }
            }

            @Override
            public void onError(String msg) {
                CommonUtils.showToast(WithdrawActivity.this, msg);
            }
        });
    }

    // 收到微信授权码后输入密码提现
    class RechargeCodeListener extends EventSubscriber {

        /**
         * Private, so only the field initializer in the activity creates it.
         */
        private RechargeCodeListener() {
        }

        @Override
        public String getEventName() {
            // EventBus delivers only events with this name to onEvent.
            return "recharge_code";
        }

        @Override
        public void onEvent(Event event) {
            if (event == null) {
                return;
            }
            // The first event parameter is taken as the WeChat auth code; a null code is ignored,
            // and any other code opens the password dialog for channel 0.
            String code = (String) event.getParams()[0];
            if (code != null) {
                showPasswordInput(code, 0);
            }
        }
    }

    /**
     * The dialog shows the amount through String.valueOf, so 20 is displayed as "20.0". When all
     * digits are entered, the withdraw is submitted first and then the dialog is dismissed.
     */
    private void showPasswordInput(final String code, final int channel) {
        final PasswordDialogBuilder dialogBuilder = new PasswordDialogBuilder(this);
        dialogBuilder.setTitle("提现");
        dialogBuilder.setAmount(String.valueOf(withdrawAmount));
        passwordView = dialogBuilder.getPasswordView();
        passwordView.setOnFinishInput(new PasswordEditView.OnFinishInputListener() {
            @Override
            public void onPasswordComplete(String result) {
                // withdrawAmount is read when the password is completed, not when the dialog was
                // opened.
                submitWithdraw(channel, result, withdrawAmount, code);
                dialogBuilder.dismiss();
            }
        });
    }

    /**
     * Holds the fields parsed from the Alipay auth result map; keys other than resultStatus,
     * result and memo are ignored.
     */
    class AuthResult {
        private String resultStatus;
        private String result;
        private String memo;
        private String resultCode;
        private String authCode;
        private String openId;

        AuthResult(Map<String, String> aliAuthResults, boolean removeQuotes) {
            if (aliAuthResults != null) {
                for (String key : aliAuthResults.keySet()) {
                    if (TextUtils.equals(key, "resultStatus")) {
                        resultStatus = aliAuthResults.get(key);
                    } else if (TextUtils.equals(key, "result")) {
                        result = aliAuthResults.get(key);
                    } else if (TextUtils.equals(key, "memo")) {
                        memo = aliAuthResults.get(key);
                    }
                }

                // A non-null map must contain the result key. Example:
                // "success=true&auth_code=\"abc\"&result_code=\"200\"" gives authCode abc and
                // resultCode 200 when removeQuotes is true.
                String[] resultValue = result.split("&");
                for (String value : resultValue) {
                    // Matching is by prefix, and removePrefix then drops the key together with the
                    // '=' that is assumed to follow it.
                    if (value.startsWith("alipay_open_id")) {
                        openId = removePrefix("alipay_open_id=", value);
                        openId = stripQuotes(openId, removeQuotes);
                    } else if (value.startsWith("auth_code")) {
                        authCode = removePrefix("auth_code=", value);
                        authCode = stripQuotes(authCode, removeQuotes);
                    } else if (value.startsWith("result_code")) {
                        resultCode = removePrefix("result_code=", value);
                        resultCode = stripQuotes(resultCode, removeQuotes);
                    }
                }
            }
        }

        /**
         * Removes at most one leading and one trailing double quote, and only when removeQuotes is
         * true; null and empty input are returned unchanged.
         */
        private String stripQuotes(String input, boolean removeQuotes) {
            if (!removeQuotes || TextUtils.isEmpty(input)) {
                return input;
            }
            if (input.startsWith("\"")) {
                input = input.replaceFirst("\"", "");
            }
            if (input.endsWith("\"")) {
                input = input.substring(0, input.length() - 1);
            }
            return input;
        }

        @Override
        public String toString() {
            // Shows only the three raw map values, not the fields parsed from result.
            return "resultStatus={" + resultStatus + "};memo={"
                    + memo + "};result={" + result + "}";
        }

        private String removePrefix(String keyName, String value) {
            // Removes exactly keyName.length() characters without checking them, so
            // "auth_code=\"abc\"" gives "\"abc\"" and stripQuotes then gives abc.
            return value.substring(keyName.length(), value.length());
        }

        String getResultStatus() {
            return resultStatus;
        }

        String getResultCode() {
            return resultCode;
        }

        String getAuthCode() {
            return authCode;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler authHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
            // 判断resultStatus 为“9000”且result_code
            // 为“200”则代表授权成功
            if (TextUtils.equals(authResult.getResultStatus(), "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                final String authCode = authResult.getAuthCode();
                // The auth code is saved to preferences before the server confirms it.
                CommonUtils.putPrefString(activity, UserPrefKeys.authCodeOfAli, authCode);
                CommonUtils.showToast(activity, "授权成功");
                AliPayApi aliPayApi = dataManager.createService(AliPayApi.class);
                // The password dialog opens only after the server accepts the Alipay auth code; a
                // rejection is only logged, with no message to the user.
                dataManager.enqueueWithCode(aliPayApi.confirmPayment(userToken, authCode), new ApiClient.CodedCallback<Object>() {
                    @Override
                    public void onSuccess(HttpResult<Object> result) {
                        showPasswordInput(authCode, 1);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Logger.error("Withdraw", "payAuth failure, errorCode:" + errorCode + ", msg:" + message);
                    }
                });
            } else {
                // 其他状态值则为授权失败
                CommonUtils.showToast(activity, "授权失败");
            }
        }
    };

}
