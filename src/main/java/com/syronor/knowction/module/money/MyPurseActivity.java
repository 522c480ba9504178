/*
 * Shows the signed-in user's wallet. On start it fetches the account by the stored user id and
 * fills the balance, income and coin views, and it routes button taps to the recharge, withdraw,
 * trade-detail and pay-password screens. Before it opens recharge or withdraw, it registers a
 * local broadcast receiver. When the account-change action arrives, the receiver reloads the
 * balance and unregisters itself, and onDestroy unregisters it if no broadcast ever came.
 */
package com.syronor.knowction.module.money;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.syronor.knowction.AccountApi;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.activity.AuthenticatingActivity;
import com.syronor.knowction.activity.TradeDetailActivity;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.http.bean.HttpResult;

import retrofit2.Call;

public class MyPurseActivity extends BaseActivity implements View.OnClickListener{

    private LinearLayout withdrawLayout;
    private ImageView rightIconView;
    private TextView balanceAmountView, incomeView, coinView;
    /**
     * These are filled only by a map-shaped account response and stay 0.0 until then, so a
     * withdraw tap before loading passes 0.0 and can_out_times false.
     */
    private double rechargeAmount, incomeAmount, diliuAmount, presentAmount;
    /**
     * Non-null exactly while this receiver is registered with the local broadcast manager;
     * registerAccountReceiver, the receiver's own onReceive and onDestroy all keep that pairing.
     */
    private AccountChangeReceiver accountReceiver;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_my_purse, R.drawable.icon_navigation_back,
                R.string.title_my_purse, -1);
    }

    @Override
    protected void initViews() {
        balanceAmountView = (TextView) findViewById(R.id.my_balance_amount);
        incomeView = (TextView) findViewById(R.id.my_balance_income);
        coinView = (TextView) findViewById(R.id.my_balance_coin);
        rightIconView = (ImageView) findViewById(R.id.iv_right);
        // The title-bar right icon is made visible here and, in onClick, shares the pay-password
        // branch with the pay-password button.
        rightIconView.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_set_pay_password).setOnClickListener(this);
        findViewById(R.id.btn_check_trade_detail).setOnClickListener(this);
        findViewById(R.id.btn_charge_in).setOnClickListener(this);
        findViewById(R.id.iv_right).setOnClickListener(this);
        withdrawLayout = (LinearLayout) findViewById(R.id.btn_withdraw_cash);
        withdrawLayout.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadBalance();
    }

    /**
     * Called from initData and again by the receiver after an account change, so each successful
     * response overwrites the amount fields and the views.
     */
    private void loadBalance() {
        Call<HttpResult<Object>> getAccountCall = dataManager.createService(AccountApi.class).getAccount(CommonUtils.getPrefString(this, UserPrefKeys.userId));
        dataManager.enqueueWithCode(getAccountCall, new ApiClient.CodedCallback<Object>() {
            @Override
            public void onSuccess(HttpResult<Object> getAccountResponse) {
                Object data = getAccountResponse.getData();
                // A string payload is treated as no usable account: the balance shows a dash
                // placeholder, and the withdraw row stops taking clicks until a later map payload
                // re-enables it.
                if (data instanceof String) {
                    balanceAmountView.setText(" - 元");
                    withdrawLayout.setClickable(false);
                } else if (data instanceof LinkedTreeMap) {
                    // Gson decodes an untyped JSON object into a LinkedTreeMap whose numbers are
                    // Double, so each cast unboxes a Double; every one of the four keys must be
                    // present with a numeric value.
                    rechargeAmount = (double)((LinkedTreeMap)data).get("rechargeAcount");
                    incomeAmount = (double)((LinkedTreeMap)data).get("incomeAcount");
                    diliuAmount = (double)((LinkedTreeMap)data).get("diliuAcount");
                    presentAmount = (double)((LinkedTreeMap)data).get("presentCount");
                    // Formats with two decimals in the default locale, so 12.5 becomes 12.50; the
                    // recharge figure is what the main balance view shows.
                    String totalAmountStr = String.format("%.2f", rechargeAmount);
                    String incomeAmountStr = String.format("%.2f", incomeAmount);
                    balanceAmountView.setText(totalAmountStr);
                    incomeView.setText(incomeAmountStr);
                    // Coins are shown as a truncated integer, so 7.9 is shown as 7.
                    coinView.setText((int) diliuAmount + "");
                    withdrawLayout.setClickable(true);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                CommonUtils.showToast(MyPurseActivity.this, "获取账户余额失败");
                Logger.error("MyPurse", "get myAccount failure, errorCode:" + errorCode + ", msg:" + msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Both recharge and withdraw register the receiver before leaving, so the balance
            // reloads once the next screen broadcasts an account change.
            case R.id.btn_charge_in:
                //去充值页面
                registerAccountReceiver();
                intent = new Intent(this, RechargeActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_withdraw_cash:
                //去提现页面
                registerAccountReceiver();
                intent = new Intent(this, WithdrawActivity.class);
                // The withdraw screen receives the income amount, not the recharge balance;
                // can_out_times is true only when the present count is above zero.
                intent.putExtra("get_my_account_balance", incomeAmount);
                if (presentAmount > 0) {
                    intent.putExtra("can_out_times", true);
                } else {
                    intent.putExtra("can_out_times", false);
                }
                startActivity(intent);
                break;
            case R.id.btn_check_trade_detail:
                //查看交易
                intent = new Intent(this, TradeDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_set_pay_password:
            case R.id.iv_right:
                //设置支付密码
                intent = new Intent(this, AuthenticatingActivity.class);
                intent.putExtra("is_from_setting_pay_password", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A recharge or withdraw left without a transaction leaves the receiver registered.
        if (accountReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);
        }
        super.onDestroy();
    }

    private void registerAccountReceiver() {
        // Prevents a second registration when the user opens recharge or withdraw again before any
        // broadcast has arrived.
        if (accountReceiver != null) return;
        accountReceiver = new AccountChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("com.syronor.knowction.ACCOUNT_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(accountReceiver, filter);
    }

    class AccountChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Matches the action that RechargeActivity broadcasts after the server records a
            // recharge; the comparison ignores case.
            if ("com.syronor.knowction.ACCOUNT_CHANGE_ACTION".equalsIgnoreCase(action)) {
                Logger.error("MyPurse", "onReceive WITHDRAW_RECEIVED_ACTION.");
                loadBalance();
                // Unregistering and clearing the field make the receiver one-shot, so the next
                // recharge or withdraw tap registers a fresh one and onDestroy skips the
                // unregister.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver);
                accountReceiver = null;
            }
        }
    }
}
