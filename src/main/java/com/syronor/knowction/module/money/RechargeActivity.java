/*
 * Lets the user pick one of four fixed recharge amounts and a payment channel, then starts the
 * payment. For Alipay, the server returns a signed order string, and a background thread runs the
 * SDK's blocking PayTask. That thread posts the result to a main-thread handler, which on a
 * success status records the trade with the server and then broadcasts the account-change action
 * that MyPurseActivity listens for. For WeChat, the server returns order fields, which are parsed
 * into OrderInfo and sent as a PayReq. Two radio groups act as one four-way amount choice, kept
 * exclusive by onCheckedChanged.
 */
package com.syronor.knowction.module.money;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AliPayApi;
import com.syronor.knowction.AlipayResult;
import com.syronor.knowction.AppConstants;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.WxPayApi;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * 充值界面
 */

public class RechargeActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener{

    private EditText amountEdit;
    private RadioGroup groupOne,groupTwo;
    private RelativeLayout typeLayout;
    private CheckBox wxCheck,alipayCheck;
    private RadioButton fiveRadio,tenRadio,twentyRadio,fiftyRadio;
    private String amountText = "0";
    private IWXAPI payRequester;
    /**
     * Read from the user-id preference in initData and passed first to rechargeAmount when a paid
     * Alipay trade is recorded.
     */
    private String token;
    /**
     * In onClick, 0 selects WeChat and 1 selects Alipay, and the value is also sent to the server
     * with the recorded recharge; it starts at 1 to match the Alipay box checked in initViews.
     */
    private int payChannel = 1;
    /**
     * Values 0 to 3 map to 5, 10, 20 and 50 in amountForIndex; it stays 0 until a radio button is
     * picked, so an untouched screen recharges 5.
     */
    private int amountIndex = 0;
    /**
     * Set around each clearCheck so that the listener ignores the change it triggers in the other
     * group.
     */
    private boolean updatingChecks;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_recharge, R.drawable.icon_navigation_back,
                R.string.title_recharge, -1);
    }

    @Override
    protected void initViews() {
        // Creates and registers the WeChat API with this activity's context; startWxPay later
        // replaces it with one built from the application context.
        initPayRequester();
        Button confirmRechargeBtn = (Button) findViewById(R.id.btn_recharge_in);
        confirmRechargeBtn.setOnClickListener(this);
        amountEdit = (EditText) findViewById(R.id.edit_recharge_amount);
        typeLayout = (RelativeLayout) findViewById(R.id.rl_recharge_type);
        groupOne = (RadioGroup) findViewById(R.id.rg_slect_recharge_one);
        groupTwo = (RadioGroup) findViewById(R.id.rg_slect_recharge_two);
        groupOne.setOnCheckedChangeListener(this);
        groupTwo.setOnCheckedChangeListener(this);
        fiveRadio = (RadioButton) findViewById(R.id.recharge_five);
        tenRadio = (RadioButton) findViewById(R.id.recharge_ten);
        twentyRadio = (RadioButton) findViewById(R.id.recharge_twenty);
        fiftyRadio = (RadioButton) findViewById(R.id.recharge_fifty);
        wxCheck = (CheckBox) findViewById(R.id.btn_checked_weixinpay);
        alipayCheck = (CheckBox) findViewById(R.id.btn_checked_alipay);
        typeLayout.setOnClickListener(this);
        // Alipay is preselected to match the initial payChannel of 1.
        alipayCheck.setChecked(true);
        setupCheckListeners();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        token = CommonUtils.getPrefString(this, UserPrefKeys.userId);
        payChannel = 1;
    }

    /**
     * Uses click listeners rather than check-change listeners. A click forces the tapped box
     * checked, so tapping an already checked box does not clear it, then unchecks the other box
     * and records the channel; the two boxes thus behave like a pair of radio buttons.
     */
    private void setupCheckListeners() {
        wxCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxCheck.setChecked(true);
                alipayCheck.setChecked(false);
                payChannel = 0;
            }
        });
        alipayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alipayCheck.setChecked(true);
                wxCheck.setChecked(false);
                payChannel = 1;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_recharge_in:
                // Example: after picking twenty, amountIndex is 2, the text is "20" and the value
                // 20.0 passes both checks, so the order goes to whichever channel is set.
                String amount = amountForIndex(amountIndex);
                double amountValue = Double.valueOf(amount);
                if (0 == amountValue) {
                    CommonUtils.showToast(this, "充值金额不能为0");
                    break;
                }
                // Any amount above this cap is refused with a toast formatted from the string
                // resource, and no order is created.
                int rechargeLimit = 5000;
                if (amountValue > rechargeLimit) {
                    CommonUtils.showToast(this, getString(R.string.toast_recharge_amount_limit, rechargeLimit));
                    break;
                }
                // A payChannel other than 0 or 1 starts neither payment.
                if (payChannel == 0) {
                    createWxOrder(amount);
                } else if (payChannel == 1) {
                    payWithAlipay(amount);
                }
                break;
        }
    }

    private void payWithAlipay(String amount) {
        AliPayApi requester = dataManager.createService(AliPayApi.class);
        Call<HttpResult<String>> call = requester.getPayParameter(amount);
        dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> response) {
                // The data is the signed order string handed to the Alipay SDK; it is final so
                // that the worker thread can capture it.
                final String orderString = response.getData();
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // payV2 blocks until the payment UI returns, so it runs on a new thread;
                        // its result map reaches the main thread only through payResultHandler.
                        PayTask payTask = new PayTask(RechargeActivity.this);
                        Map<String, String> result = payTask.payV2(orderString, true);
                        Log.d("PayDebug", "支付宝支付参数："+orderString.toString());
                        Logger.debug("Recharge", result.toString());
                        // The raw result map travels as msg.obj and is cast back to a string map
                        // in handleMessage.
                        Message msg = new Message();
                        msg.obj = result;
                        payResultHandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }

            @Override
            public void onError(int errorCode, String msg) {

            }
        });
    }

    private void createWxOrder(String amount) {
        WxPayApi wxPayApi = dataManager.createService(WxPayApi.class);
        Call<HttpResult<JsonObject>> call = wxPayApi.getWxPayParameter(amount);
        dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<JsonObject>() {
            @Override
            public void onSuccess(HttpResult<JsonObject> response) {
                JsonObject data = response.getData();
                Gson parser = new Gson();
                // Gson maps the JSON object onto OrderInfo by field name, so any key missing from
                // the response leaves that field null in the PayReq.
                OrderInfo orderInfo = parser.fromJson(data, OrderInfo.class);
                startWxPay(orderInfo);
            }

            @Override
            public void onError(int errorCode, String msg) {

            }
        });
    }

    public void startWxPay(OrderInfo orderInfo) {
        // Builds a new API instance from the application context and registers the app id again,
        // replacing the instance from initPayRequester.
        payRequester =
                WXAPIFactory.createWXAPI(AppContext.getInstance().getContext(), null);
        payRequester.registerApp(AppConstants.APP_ID);
        PayReq request = new PayReq();
        request.appId = orderInfo.appid;
        request.partnerId = orderInfo.partnerid;
        request.prepayId = orderInfo.prepayid;
        request.nonceStr = orderInfo.noncestr;
        // The package value is a fixed literal, and every other request field is copied from the
        // server order.
        request.packageValue = "Sign=WXPay";
        request.sign = orderInfo.sign;
        request.timeStamp = orderInfo.timestamp;
        // Nothing in this activity handles the WeChat outcome or sends the account-change
        // broadcast on this path.
        payRequester.sendReq(request);
    }

    private void initPayRequester() {
        payRequester = WXAPIFactory.createWXAPI(this, null);
        payRequester.registerApp(AppConstants.APP_ID);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // clearCheck on a group calls this listener with -1, which this guard drops; a null group
        // also returns early.
        if (group == null || checkedId <= -1) {
            return;
        }
        // A second guard for the same re-entry: while the other group is being cleared, its
        // callback returns here.
        if (updatingChecks) {
            return;
        }
        // Trace: checking ten in groupOne clears groupTwo and then sets amountIndex to 1; checking
        // fifty in groupTwo clears groupOne and sets it to 3.
        if (group == groupOne) {
            updatingChecks = true;
            groupTwo.clearCheck();
            updatingChecks = false;
            switch (checkedId) {
                case R.id.recharge_five:
                    amountIndex = 0;
                    Log.d("Recharge", "onCheckedChanged: recharge_five");
                    break;
                case R.id.recharge_ten:
                    Log.d("Recharge", "onCheckedChanged: recharge_ten");
                    amountIndex = 1;
                    break;
                default:
                    break;
            }
        } else if (group == groupTwo) {
            updatingChecks = true;
            groupOne.clearCheck();
            updatingChecks = false;
            switch (checkedId) {
                case R.id.recharge_twenty:
                    Log.d("Recharge", "onCheckedChanged: recharge_twenty");
                    amountIndex = 2;
                    break;
                case R.id.recharge_fifty:
                    Log.d("Recharge", "onCheckedChanged: recharge_fifty");
                    amountIndex = 3;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built in a field initializer on the main thread, so handleMessage runs there and can show
     * toasts, start network calls and finish the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler payResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            AlipayResult alipayResult = new AlipayResult((Map<String, String>) msg.obj);
            Logger.debug("Recharge", "recharge result:" + alipayResult.toString());
            String alipayResultStr = alipayResult.getResult();
            String resultStatus = alipayResult.getResultStatus();
            // 判断resultStatus 为"9000"则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                CommonUtils.showToast(RechargeActivity.this, "充值成功");
                // The server is told of the trade only after the success toast; the amount, order
                // number, trade number and timestamp all come from the
                // alipay_trade_app_pay_response object inside the result string.
                try {
                    AccountApi api = dataManager.createService(AccountApi.class);
                    JSONObject alipayObj = new JSONObject(alipayResultStr).getJSONObject("alipay_trade_app_pay_response");
                    double amount = Double.valueOf(alipayObj.getString("total_amount"));
                    String orderId = alipayObj.getString("out_trade_no");
                    String transactionId = alipayObj.getString("trade_no");
                    String timestamp = alipayObj.getString("timestamp");
                    // payChannel is 1 on this path, so the server records an Alipay recharge for
                    // the stored user id.
                    Call<HttpResult<Object>> call = api.rechargeAmount(token, orderId, transactionId, payChannel, amount, timestamp);
                    dataManager.enqueueWithCode(call, new ApiClient.CodedCallback<Object>() {
                        @Override
                        public void onSuccess(HttpResult<Object> response) {
                            Logger.debug("Recharge", "recharge onSuccess response:" + response.getData());
                            // This broadcast makes MyPurseActivity's receiver reload the balance
                            // and unregister itself.
                            LocalBroadcastManager.getInstance(RechargeActivity.this).sendBroadcast(new
                                    Intent("com.syronor.knowction.ACCOUNT_CHANGE_ACTION"));
                        }

                        @Override
                        public void onError(int errorCode, String msg) {
                            Logger.error("Recharge", "api.recharge fail error code=" + errorCode);
                            CommonUtils.showToast(RechargeActivity.this, "充值数据同步出错");
                        }
                    });
                } catch (JSONException e) {
                    // If the result string does not parse, the error is only logged: the user has
                    // already seen the success toast, and no server sync is attempted.
                    Logger.error("Recharge", "response error=" + e.getMessage());
                }
                // Runs whether or not parsing succeeded and before the sync call returns; that
                // callback still uses this activity as its context for the toast and broadcast.
                finish();
            } else {
                // 判断resultStatus 为非"9000"则代表可能支付失败
                switch (resultStatus) {
                    // Each of these codes gets its own long toast, and any other non-success
                    // status falls through to the generic failure message.
                    case "4000":
                        CommonUtils.showLongToast(RechargeActivity.this, "订单支付失败！");
                        break;
                    case "6001":
                        CommonUtils.showLongToast(RechargeActivity.this, "取消支付！");
                        break;
                    case "6002":
                        CommonUtils.showLongToast(RechargeActivity.this, "网络错误！");
                        break;
                    default:
                        CommonUtils.showLongToast(RechargeActivity.this, "充值失败");
                        break;
                }
            }
        }
    };
    /**
     * Maps the index to fixed amount text and caches it in amountText, so an index outside 0 to 3
     * returns whatever was stored last, initially "0", which onClick refuses as a zero amount.
     */
    private String amountForIndex(int index) {
        switch (index) {
            case 0:
                amountText = "5";
                break;
            case 1:
                amountText = "10";
                break;
            case 2:
                amountText = "20";
                break;
            case 3:
                amountText = "50";
                break;
            default:
                break;
        }
        return amountText;
    }
}
