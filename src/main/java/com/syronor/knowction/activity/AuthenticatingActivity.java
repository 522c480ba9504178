/*
 * Runs a three-step flow on one screen. The send button requests an SMS code for the stored user
 * id, and the verify button checks the typed code and then reveals the hidden password section.
 * The confirm button validates the two entries before submitPassword encrypts and sends the
 * password. Every server reply is handled asynchronously through dataManager, and errors appear as
 * toasts carrying the server's message. On success the screen announces the change by local
 * broadcast and finishes with RESULT_OK.
 */
package com.syronor.knowction.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.RsaUtils;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.widget.CountDownButton;

/**
 * Sets or resets the pay password: an SMS code sent to the user's phone is checked first, then
 * the 6-digit password typed twice is sent RSA-encrypted with a fresh server key.
 */
public class AuthenticatingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound once in initViews; the code field and verify button are locked after a successful
     * check.
     */
    private EditText codeEdit, passwordEdit, passwordAgainEdit;
    private CountDownButton sendCodeButton;
    private View verifyButton, passwordLayout;
    /**
     * The stored user id, shown as the phone the code goes to and used as the account for every
     * request.
     */
    private String username;

    @Override
    protected void initLayout() {
        // The caller's extra picks only the title: true shows the set title, while absent or false
        // shows the reset title; the flow is the same.
        boolean setting = getIntent().getBooleanExtra("is_from_setting_pay_password", false);
        setContentWithTitleBar(R.layout.activity_authenticating, R.drawable.icon_navigation_back,
                setting ? R.string.title_set_pay_password : R.string.title_reset_pay_password, -1);
    }

    @Override
    protected void initViews() {
        codeEdit = (EditText) findViewById(R.id.et_sms_code);
        passwordEdit = (EditText) findViewById(R.id.et_pay_password_new);
        passwordAgainEdit = (EditText) findViewById(R.id.et_pay_password_again);
        sendCodeButton = (CountDownButton) findViewById(R.id.btn_send_code);
        verifyButton = findViewById(R.id.btn_verify_code);
        passwordLayout = findViewById(R.id.layout_pay_password);
        sendCodeButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        findViewById(R.id.btn_confirm_pay_password).setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The user id is displayed as the phone number that receives the code.
        username = CommonUtils.getPrefString(this, UserPrefKeys.userId);
        ((TextView) findViewById(R.id.tv_auth_phone)).setText(getString(R.string.notice_sms_code_phone, username));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_code:
                // Disabled before the request goes out, so a second tap cannot send another code
                // meanwhile.
                sendCodeButton.setEnabled(false);
                dataManager.enqueueWithCode(dataManager.createService(AccountApi.class).sendSmsCodeStatus(username),
                        new ApiClient.CodedCallback<Boolean>() {
                            @Override
                            public void onSuccess(HttpResult<Boolean> result) {
                                CommonUtils.showToast(AuthenticatingActivity.this, "验证码已发送");
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                CommonUtils.showToast(AuthenticatingActivity.this, msg);
                            }
                        });
                break;
            case R.id.btn_verify_code:
                String code = codeEdit.getText().toString();
                // An empty code is refused locally, without any request.
                if (TextUtils.isEmpty(code)) {
                    CommonUtils.showToast(this, "请输入验证码");
                    return;
                }
                dataManager.enqueueWithCode(dataManager.createService(AccountApi.class).verifySmsCode(code),
                        new ApiClient.CodedCallback<Object>() {
                            @Override
                            public void onSuccess(HttpResult<Object> result) {
                                // Locking the code field and button keeps the verified code fixed,
                                // and the password section, hidden until now, becomes the next
                                // step.
                                codeEdit.setEnabled(false);
                                verifyButton.setEnabled(false);
                                passwordLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                CommonUtils.showToast(AuthenticatingActivity.this, msg);
                            }
                        });
                break;
            case R.id.btn_confirm_pay_password:
                String password = passwordEdit.getText().toString();
                // Only the length is checked here, so "12345" fails and "123456" passes; the two
                // entries must then match exactly.
                if (password.length() != 6) {
                    CommonUtils.showToast(this, "请输入6位数字密码");
                } else if (!password.equals(passwordAgainEdit.getText().toString())) {
                    CommonUtils.showToast(this, "两次输入的密码不一致");
                } else {
                    submitPassword(password);
                }
                break;
        }
    }

    private void submitPassword(final String password) {
        // A new key pair is requested on every submit, and the password is encrypted with its
        // public part.
        dataManager.enqueue(dataManager.createService(AccountApi.class).getKeyPair(), new ApiClient.ResultCallback<LinkedTreeMap>() {
            @Override
            public void onSuccess(HttpResult<LinkedTreeMap> result) {
                LinkedTreeMap data = result.getData();
                String encryptedPassword;
                try {
                    // The key arrives as modulus and exponent strings in a generic map and is
                    // rebuilt into a public key before encrypting.
                    encryptedPassword = RsaUtils.encrypt(RsaUtils.parsePublicKey((String) data.get("modulus"),
                            (String) data.get("exponent")), password);
                } catch (Exception e) {
                    // If parsing or encryption throws, the trace is printed and the submission
                    // stops with no message to the user.
                    e.printStackTrace();
                    return;
                }
                dataManager.enqueueWithCode(dataManager.createService(AccountApi.class).setPayPassword(username, encryptedPassword),
                        new ApiClient.CodedCallback<Object>() {
                            @Override
                            public void onSuccess(HttpResult<Object> result) {
                                CommonUtils.showToast(AuthenticatingActivity.this, "支付密码设置成功");
                                LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(AuthenticatingActivity.this);
                                // Both broadcasts go out before the screen finishes; receivers of
                                // these actions learn of the new pay password and of the account
                                // change.
                                broadcasts.sendBroadcast(new Intent("com.syronor.knowction.PAYPWD_CHANGE_ACTION"));
                                broadcasts.sendBroadcast(new Intent("com.syronor.knowction.ACCOUNT_CHANGE_ACTION"));
                                // RESULT_OK tells the screen that started this one that the
                                // password was set.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                CommonUtils.showToast(AuthenticatingActivity.this, msg);
                            }
                        });
            }

            @Override
            public void onError(String msg) {
                CommonUtils.showToast(AuthenticatingActivity.this, msg);
            }
        });
    }
}
