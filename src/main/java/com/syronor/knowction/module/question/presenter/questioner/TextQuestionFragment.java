/*
 * Lets the user type a text question and pay to submit it. Submitting trims the text and fetches
 * the account. Depending on the response, it asks the user to recharge or to set a payment
 * password, or it opens a payment sheet whose picker lists three funding sources with their
 * amounts. Completing the password fetches an RSA public key, encrypts the password and posts the
 * question with the multiplier and chosen source index, then opens the answer screen and finishes
 * the host. When the user is sent to recharge or set a password, one local receiver is registered
 * so that a later account or password change re-runs the account fetch.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonAlertDialog;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.IssueApi;
import com.syronor.knowction.Logger;
import com.syronor.knowction.OptionPicker;
import com.syronor.knowction.PayDialog;
import com.syronor.knowction.R;
import com.syronor.knowction.RsaUtils;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.activity.AuthenticatingActivity;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.widget.PasswordEditView;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import retrofit2.Call;

/**
 * Created through newInstance with no arguments; it must be hosted by a BaseActivity, because
 * onCreate casts the host and takes its dataManager as the API client.
 */
public class TextQuestionFragment extends Fragment {

    private BaseActivity activity;
    private View rootView;
    private TextView submitButton;

    private PayDialog paymentSheet;
    private OptionPicker paymentPicker;
    private ConstraintSet keyboardHelper;
    private ApiClient apiClient;
    private ConstraintSet questionLayoutHelper;
    private EditText questionContent;
    private AccountChangeReceiver accountReceiver;
    /**
     * Index into the labels built in showPaymentOptions, in their order: 0 balance, 1 income, 2
     * the third source; -1 means no source has been chosen yet, and then the sheet's method is set
     * to null. It is sent unchanged with the issue.
     */
    private int selectedPayIndex = -1;
    /**
     * Either 1 or 2; reset to 1 when the view is created and changed by the sheet's multiplier
     * toggle. It is passed to fetchAccount as the amount each source must cover and is sent with
     * the issue.
     */
    private int paymentMultiplier;
    /**
     * Set to true only in showPaymentOptions when the balance covered the amount; nothing here
     * sets it back to false, so once true it stays true for the fragment's life.
     */
    private boolean balanceSufficient = false;
    private ConstraintLayout contentLayout;

    public static TextQuestionFragment newInstance() {
        return new TextQuestionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any host other than a BaseActivity fails this cast.
        activity = (BaseActivity) getActivity();
        apiClient = activity.dataManager;
        keyboardHelper = new ConstraintSet();
        questionLayoutHelper = new ConstraintSet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_text_question, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentLayout = (ConstraintLayout) view.findViewById(R.id.text_question_layout);
        // Both sets copy the layout's constraints as inflated, before anything changes them.
        keyboardHelper.clone(contentLayout);
        questionLayoutHelper.clone(contentLayout);
        // Each new view starts at a multiplier of 1, whatever the toggle held before.
        paymentMultiplier = 1;
        questionContent = (EditText) view.findViewById(R.id.edit_question_content);
        submitButton = (TextView) view.findViewById(R.id.btn_submit_question);
        final View clearContent = view.findViewById(R.id.btn_clear_all_content);
        clearContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the text watcher below with an empty sequence, which hides this
                // button and the submit button together.
                questionContent.setText("");
            }
        });
        questionContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit and clear are shown while the field holds at least one character,
                // whitespace included; whitespace-only input is caught on submit instead.
                if (s.length() > 0) {
                    clearContent.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);
                } else {
                    clearContent.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideSoftInput();
                String content = questionContent.getText().toString().trim();
                Logger.debug("knowction", "content=" + content);
                //去掉content两侧的空格
                questionContent.setText(content);
                // Writing the trimmed text back moves the cursor, so it is put at the end: "  ab "
                // becomes "ab" with the cursor at 2.
                questionContent.setSelection(content.length());
                // After trimming, whitespace-only input counts as empty and shows a toast without
                // any server call.
                if (TextUtils.isEmpty(content)) {
                    CommonUtils.showToast(activity, "请编辑问题描述后提交");
                } else {
                    // The int multiplier widens to the double countUnit, so a multiplier of 2
                    // means a funding source must hold at least 2.0 to be chosen by default.
                    fetchAccount(paymentMultiplier);
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can be called before the view exists, hence the null check; the field only takes
        // focus and shows its cursor when the page becomes visible.
        if (isVisibleToUser) {
            if (questionContent != null) {
                questionContent.requestFocus();
                questionContent.setCursorVisible(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only after the user was sent to recharge or set a password, and
        // onReceive nulls the field after unregistering, so it may be null here.
        if (accountReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(accountReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The soft input is toggled after 500 ms only when the payment sheet is still open as the
        // fragment resumes.
        if (paymentSheet != null && paymentSheet.isShowing()) {
            activity.toggleSoftInputDelayed(500L);
        }
    }

    /**
     * 获取账户余额
     *
     */
    private void fetchAccount(final double countUnit) {
        // Without a stored user id no request is made, and the loading indicator is dismissed as
        // well.
        if (TextUtils.isEmpty(CommonUtils.getPrefString(activity, UserPrefKeys.userId))) {
            CommonUtils.showToast(activity, "获取用户信息失败！");
            CommonUtils.dismissLoading();
            return;
        }
        String id = CommonUtils.getPrefString(activity, UserPrefKeys.userId);
        AccountApi accountApi = apiClient.createService(AccountApi.class);
        Call call = accountApi.getAccount(id);
        apiClient.enqueueWithCode(call, new ApiClient.CodedCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> result) {
                Object data = result.getData();
                // The data type picks the path: a String opens the recharge dialog and registers
                // the receiver so that a later change broadcast fetches again; a map carries the
                // account amounts; any other type does nothing.
                if (data instanceof String) {
                    CommonUtils.showRechargeDialog(activity);
                    registerAccountReceiver();
                } else if (data instanceof LinkedTreeMap) {
                    LinkedTreeMap respData = (LinkedTreeMap) data;
                    // Gson parses untyped JSON numbers into Double, so these casts expect all
                    // three amounts to be present as numbers; a missing key yields null, which
                    // throws on the unboxing cast.
                    double rechargeAmount = (double) respData.get("rechargeAcount");
                    double incomeAmount = (double) respData.get("incomeAcount");
                    double counterAmount = (double) respData.get("diliuAcount");
                    String paypwd = (String) respData.get("paypwd");
                    // A null or empty paypwd counts as no payment password, which keeps the
                    // payment sheet closed and offers to set one.
                    boolean hasPayPwd = !TextUtils.isEmpty(paypwd);
                    if (!hasPayPwd) {
                        CommonAlertDialog alertDialog = new CommonAlertDialog(activity, -1);
                        alertDialog.setTitle(-1);
                        alertDialog.setContent("您未设置支付密码，请先设置支付密码");
                        alertDialog.setCancelText("取消");
                        alertDialog.setConfirmText("设置密码");
                        Dialog dialog = alertDialog.getDialog();
                        alertDialog.setOnConfirmClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Registering before leaving for AuthenticatingActivity means an
                                // ACCOUNT_CHANGE_ACTION or PAYPWD_CHANGE_ACTION broadcast received
                                // meanwhile re-runs fetchAccount with the current multiplier.
                                registerAccountReceiver();
                                Intent intent = new Intent(activity, AuthenticatingActivity.class);
                                startActivity(intent);
                            }
                        });
                        alertDialog.setOnCancelClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        showPaymentOptions(rechargeAmount, incomeAmount, counterAmount, countUnit);
                    }
                }
            }

            @Override
            public void onError(int code, String msg) {
                // A failed fetch only shows a toast and logs the code and message; the submission
                // stops here.
                CommonUtils.showToast(activity, "获取账户余额失败");
                Logger.info("knowction", "get myAccount failure, errorCode:" + code + ", msg:" + msg);
            }
        });
    }

    /**
     * Creates or reuses the payment sheet, fills the picker with the three amounts and chooses a
     * default source; countUnit is the amount a source must cover.
     */
    private void showPaymentOptions(final double balance, final double income, final double counter, final double countUnit) {
        final String[] labels = new String[]{"账户余额", "收入", "提溜币"};
        final ArrayList<String> pickerOptions = new ArrayList<>();
        // The amounts use Java's double-to-string form, so a balance of 12 is shown as "12.0元".
        pickerOptions.add(labels[0] + ": " + balance + "元");
        pickerOptions.add(labels[1] + ": " + income + "元");
        pickerOptions.add(labels[2] + ": " + counter + "个");
        // A sheet already on screen is kept with its listeners, so a refetch after a broadcast
        // only updates the method and picker; otherwise a new sheet is created and wired.
        if (paymentSheet == null || !paymentSheet.isShowing()) {
            paymentSheet = new PayDialog(activity);
            PasswordEditView passwordInput = paymentSheet.getPasswordEditView();
            setupPasswordInput(passwordInput);
            paymentSheet.setOnPayMethodClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paymentPicker.show();
                }
            });
            paymentSheet.getMultiplierButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked means a multiplier of 2 and unchecked 1; price and total are set
                    // from fixed strings, not from the account amounts.
                    double multiplierValue = isChecked ? 2.0 : 1.0;
                    paymentMultiplier = (int) multiplierValue;
                    paymentSheet.setPrice(isChecked ? "2.00" : "1.00");
                    paymentSheet.setTotalPrice(isChecked ? "2.00" : "1.00");
                    paymentSheet.setMultiplierChecked(isChecked);
                }
            });
        }
        // The first source in label order that covers countUnit becomes the default. With
        // countUnit 1.0, balance 0.5, income 3.0 and counter 10.0, the index is 1 (income). If
        // none covers it, selectedPayIndex keeps its earlier value, which is -1 on a first call.
        if (balance >= countUnit) {
            selectedPayIndex = 0;
            // Only the balance path sets this flag; a -100 error later reads it to choose between
            // recharging and retrying with the balance.
            balanceSufficient = true;
        } else if (income >= countUnit) {
            selectedPayIndex = 1;
        } else if (counter >= countUnit) {
            selectedPayIndex = 2;
        }
        // An index of -1 gives the sheet a null method instead of a label.
        paymentSheet.setPayMethod(selectedPayIndex == -1 ? null : labels[selectedPayIndex]);
        // These checks can only fire when the index was kept from an earlier call and that source
        // no longer covers the amount: a kept index 0 with balance 0.2 against 1.0 opens the
        // recharge dialog; -1 matches no case.
        switch (selectedPayIndex) {
            case 0:
                if (balance < countUnit) {
                    CommonUtils.showRechargeDialog(activity);
                    registerAccountReceiver();
                }
                break;
            case 1:
                if (income < countUnit) {
                    CommonUtils.showToast(activity, "您的收入余额不足，请选择充值账户进行支付");
                }
                break;
            case 2:
                if (counter < countUnit) {
                    CommonUtils.showToast(activity, "您的提溜币不足，请选择充值账户进行支付");
                }
                break;
        }
        // The picker is built on each call, so its listener compares against this call's balance,
        // income, counter and countUnit.
        paymentPicker = new OptionPicker.OptionPickerBuilder(activity, new OptionPicker.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, int option2, int option3, View v) {
                // doRefresh marks a picked source that covers the amount, or an index outside 0 to
                // 2; only then is the soft input toggled after 300 ms.
                boolean doRefresh = false;
                // position indexes both pickerOptions and labels, which share the same order.
                selectedPayIndex = position;
                paymentSheet.setPayMethod(labels[position]);
                switch (selectedPayIndex) {
                    case 0:
                        // An uncovered balance leads to the recharge dialog and registers the
                        // receiver, while uncovered income or counter only shows a toast pointing
                        // to the recharge account.
                        if (balance < countUnit) {
                            CommonUtils.showRechargeDialog(activity);
                            registerAccountReceiver();
                        } else {
                            doRefresh = true;
                        }
                        break;
                    case 1:
                        if (income < countUnit) {
                            CommonUtils.showToast(activity, "您的收入余额不足，请选择充值账户进行支付");
                        } else {
                            doRefresh = true;
                        }
                        break;
                    case 2:
                        if (counter < countUnit) {
                            CommonUtils.showToast(activity, "您的提溜币不足，请选择充值账户进行支付");
                        } else {
                            doRefresh = true;
                        }
                        break;
                    default:
                        doRefresh = true;
                        break;
                }
                if (doRefresh) {
                    activity.toggleSoftInputDelayed(300L);
                }
            }
        })
                .setTitle("选择支付方式")
                .setCyclic(false)
                .setCancelable(true)
                .build();
        // Only the first option column is filled, and the picker starts at the default index
        // chosen above.
        paymentPicker.setOptions(pickerOptions, null, null);
        paymentPicker.setSelection(selectedPayIndex);
    }

    /**
     * Wires what runs once the sheet's password field is complete: fetch a key pair, encrypt the
     * password, then submit the question.
     */
    private void setupPasswordInput(final PasswordEditView passwordInput) {
        passwordInput.setOnFinishInput(new PasswordEditView.OnFinishInputListener() {
            @Override
            public void onPasswordComplete(final String password) {
                // The loading indicator stays up until one of the callbacks below dismisses it.
                CommonUtils.showLoading(activity, R.string.upload_data_processing);
                AccountApi accountApi = apiClient.createService(AccountApi.class);
                Call call = accountApi.getKeyPair();
                apiClient.enqueue(call, new ApiClient.ResultCallback<LinkedTreeMap>() {
                    @Override
                    public void onSuccess(HttpResult<LinkedTreeMap> result) {
                        LinkedTreeMap respData = result.getData();
                        Logger.debug("knowction", "getKeyPair response data=" + respData);
                        String exponent = (String) respData.get("exponent");
                        String modulus = (String) respData.get("modulus");
                        // The key arrives as modulus and exponent strings; the password is
                        // encrypted with it, and only the encrypted form is sent.
                        RSAPublicKey publicKey = RsaUtils.parsePublicKey(modulus, exponent);
                        String encryptedPass = null;
                        try {
                            encryptedPass = RsaUtils.encrypt(publicKey, password);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // If encryption throws, encryptedPass stays null and no issue request is
                        // sent.
                        if (encryptedPass != null) {
                            // The field was already trimmed and written back on submit, so its
                            // text is read as is.
                            String issueDesc = questionContent.getText().toString();
                            IssueApi issueApi = apiClient.createService(IssueApi.class);
                            // The issue carries the description, the multiplier (1 or 2), the
                            // selected source index and the encrypted password.
                            Call call = issueApi.addIssue(issueDesc, paymentMultiplier, selectedPayIndex, encryptedPass);
                            apiClient.enqueueWithCode(call, new ApiClient.CodedCallback<Object>() {
                                @Override
                                public void onSuccess(HttpResult<Object> result) {
                                    CommonUtils.showToast(activity, "提交问题成功");
                                    Object data = result.getData();
                                    Logger.debug("knowction", "api.add response data=" + data);
                                    String issueId = "";
                                    // The id is read from data.issues._id; when data is not a map
                                    // it stays empty, and the answer screen is not opened.
                                    if (data instanceof LinkedTreeMap) {
                                        LinkedTreeMap dataResult = (LinkedTreeMap) data;
                                        @SuppressWarnings("unchecked")
                                        LinkedTreeMap<String, String> issues = (LinkedTreeMap) dataResult.get("issues");
                                        issueId = issues.get("_id");
                                    }
                                    final String finalIssueId = issueId;
                                    // After 400 ms, the answer screen opens only when an id came
                                    // back. The hosting activity finishes with RESULT_OK either way,
                                    // so a camera screen that started it closes too.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!TextUtils.isEmpty(finalIssueId)) {
                                                Intent intent = new Intent(activity, ReadAnswerActivity.class);
                                                intent.putExtra("extra_key_issue_id", finalIssueId);
                                                startActivity(intent);
                                            }
                                            activity.setResult(Activity.RESULT_OK);
                                            activity.finish();
                                        }
                                    }, 400L);
                                    // Loading is dismissed at once, before the delayed navigation
                                    // runs.
                                    CommonUtils.dismissLoading();
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    // Every error clears the typed password so it must be entered
                                    // again. Code -1 opens the password error dialog and -100 the
                                    // insufficient funds handling; any other code only dismisses
                                    // loading.
                                    passwordInput.setText("");
                                    if (code == -1) {
                                        showPasswordErrorDialog();
                                    } else if (code == -100) {
                                        showInsufficientBalanceDialog();
                                    }
                                    CommonUtils.dismissLoading();
                                }

                                // Offers to re-enter the password, which dismisses the dialog and
                                // toggles the soft input after 300 ms, or to reset it in
                                // AuthenticatingActivity with the receiver registered first.
                                private void showPasswordErrorDialog() {
                                    activity.hideSoftInput();
                                    CommonAlertDialog alertDialog = new CommonAlertDialog(activity, -1);
                                    alertDialog.setTitle(-1);
                                    alertDialog.setContent(R.string.msg_content_password_error);
                                    alertDialog.setCancelText(R.string.action_text_reedit_password);
                                    alertDialog.setConfirmText(R.string.action_text_reset_password);
                                    Dialog dialog = alertDialog.getDialog();
                                    alertDialog.setOnConfirmClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            registerAccountReceiver();
                                            Intent intent = new Intent(activity, AuthenticatingActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                    alertDialog.setOnCancelClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            activity.toggleSoftInputDelayed(300L);
                                        }
                                    });
                                }

                                // Recharging is offered when the balance was the source used or
                                // never covered the amount; otherwise the balance covered it in
                                // showPaymentOptions, so the user is offered to pay again with it.
                                private void showInsufficientBalanceDialog() {
                                    if (selectedPayIndex == 0 || !balanceSufficient) {
                                        CommonUtils.showRechargeDialog(activity);
                                        registerAccountReceiver();
                                    } else {
                                        CommonAlertDialog alertDialog = new CommonAlertDialog(activity, -1);
                                        alertDialog.setTitle(-1);
                                        alertDialog.setContent("您当前账户余额不够，可用充值账户余额进行支付");
                                        alertDialog.setCancelText(R.string.action_cancel);
                                        alertDialog.setConfirmText("重新支付");
                                        Dialog dialog = alertDialog.getDialog();
                                        alertDialog.setOnConfirmClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Switching to index 0 only updates the sheet; the
                                                // cleared password must be entered again to
                                                // resubmit.
                                                selectedPayIndex = 0;
                                                paymentSheet.setPayMethod("账户余额");
                                                dialog.dismiss();
                                            }
                                        });
                                        alertDialog.setOnCancelClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        passwordInput.setText("");
                        CommonUtils.dismissLoading();
                        CommonUtils.showToast(activity, msg);
                    }
                });
            }
        });
    }

    /**
     * 广播接收器
     */
    class AccountChangeReceiver extends BroadcastReceiver {

        /**
         * Instances are only created by registerAccountReceiver.
         */
        private AccountChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Action names are compared ignoring case. Either action refetches the account with
            // the current multiplier, then the receiver unregisters itself.
            if ("com.syronor.knowction.ACCOUNT_CHANGE_ACTION".equalsIgnoreCase(action)
                    || "com.syronor.knowction.PAYPWD_CHANGE_ACTION".equalsIgnoreCase(action)) {
                Logger.info("knowction", "onReceive action:" + action);
                fetchAccount(paymentMultiplier);
                // Unregistering the instance held in accountReceiver removes this receiver.
                // Clearing the field afterwards lets the next registerAccountReceiver call create
                // a fresh one.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver);
                accountReceiver = null;
            }
        }
    }

    /**
     * Creates and registers a receiver and stores it in accountReceiver, which is the one onReceive
     * later unregisters. While one is registered, a call keeps it.
     */
    private void registerAccountReceiver() {
        if (accountReceiver != null) {
            return;
        }
        accountReceiver = new AccountChangeReceiver();
        IntentFilter filter = new IntentFilter();
        // The filter carries exactly the two actions that onReceive handles.
        filter.setPriority(1000);
        filter.addAction("com.syronor.knowction.ACCOUNT_CHANGE_ACTION");
        filter.addAction("com.syronor.knowction.PAYPWD_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(activity).registerReceiver(accountReceiver, filter);
    }
}
