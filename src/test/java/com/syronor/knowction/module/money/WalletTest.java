/*
 * Exercises the wallet screens against a server user made fresh in setUp: a new phone number, its
 * id and login secret written to the preferences the app reads, and pay password 123456. Most
 * tests build screens directly with Robolectric, starting MyPurseActivity through openPurse and
 * following each click to the screen it started through open, then poll with TestServer.waitFor
 * until the server's reply is drawn; two tests drive a Device instead. SDK results are queued
 * ahead on PayTask and AuthTask, and WeChat requests the app sends are read back from
 * Device.Wechat.sent.
 */
package com.syronor.knowction.module.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.Device;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;
import com.syronor.knowction.stubserver.StubServer;
import com.syronor.knowction.stubserver.User;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet jobs, each started from MyPurseActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Counts setUp calls so each gets a new number: the first is 1390000 plus 0001, giving
     * 13900000001, with %04d padding to four digits.
     */
    private static int phones;
    private Application app;
    private StubServer server;
    private User user;
    private Activity purse;

    @Before
    public void setUp() throws Exception {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Clears server sessions before this test's credentials are stored.
        server.expireSessions();
        String phone = "1390000" + String.format("%04d", ++phones);
        user = server.user(phone);
        CommonUtils.putPrefString(app, UserPrefKeys.userId, phone);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, user.secret);
        // The withdraw tests type 123456 to pass and 654321 to fail against this; the pay password
        // test sets it to null first.
        user.payPwd = "123456";
    }

    private void openPurse() throws Exception {
        // setup() runs create, start and resume; the wait then polls until the balance text is
        // filled, showing the server's reply has been drawn.
        purse = Robolectric.buildActivity(MyPurseActivity.class).setup().get();
        TestServer.waitFor(() -> text(purse, R.id.my_balance_amount).length() > 0);
    }

    /** Clicks a view and starts the screen it asked for. */
    private Activity open(Activity from, int id) {
        return open(from.findViewById(id));
    }

    private Activity open(View view) {
        // The click must start an activity: its intent is taken from the application's record of
        // started activities and built with its extras, so the new screen sees what the app passed
        // it.
        view.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            // A component class that cannot be loaded fails the test as an AssertionError instead
            // of a checked exception every caller would have to declare.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth first, adds each TextView's text, EditTexts included, in child order, so rows can be
     * searched without knowing their ids.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Reads the latest toast right after the click, with no polling; used for the amount checks on
     * the withdraw screen.
     */
    private static String toastAfterClick(Activity a, int id) {
        a.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fills the password field of the latest dialog; no confirm button is pressed, and callers
     * then wait for the server's answer.
     */
    private static void typePassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_pay_password)).setText(password);
    }

    @Test
    public void balanceShowsTheServersThreePurses() throws Exception {
        // Shown as 12.50 and 30.00 with two decimals, while the third purse, 7, is shown as a
        // whole number.
        user.purses[0] = 12.5;
        user.purses[1] = 30;
        user.purses[2] = 7;

        openPurse();

        assertEquals("12.50", text(purse, R.id.my_balance_amount));
        assertEquals("30.00", text(purse, R.id.my_balance_income));
        assertEquals("7", text(purse, R.id.my_balance_coin));
    }

    @Test
    public void alipayRechargeCreditsOnlyAPaidOrder() throws Exception {
        openPurse();
        Activity recharge = open(purse, R.id.btn_charge_in);

        // No amount has been chosen and no PayTask result queued yet; the attempt ends in the
        // cancel toast, credits nothing and leaves the screen open.
        recharge.findViewById(R.id.btn_recharge_in).performClick();
        TestServer.waitFor(() -> "取消支付！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, user.purses[0], 0);
        assertFalse(recharge.isFinishing());

        recharge.findViewById(R.id.recharge_ten).performClick();
        recharge.findViewById(R.id.btn_recharge_in).performClick();
        // Alipay answers only once the order exists on the server; its reply waits on the main looper meanwhile
        for (long end = System.currentTimeMillis() + 10000; orderCount() < 2 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        // That first attempt made an order too, so the wait is for two and key index 1 is this
        // attempt's order; it is read under the server's lock, as in orderCount.
        String orderNo;
        synchronized (server) {
            orderNo = new ArrayList<>(user.orders.keySet()).get(1);
        }
        Map<String, String> paid = new HashMap<>();
        // With resultStatus 9000 and out_trade_no naming the order just made, this reply must lead
        // to a credit of 10.
        paid.put("resultStatus", "9000");
        paid.put("result", "{\"alipay_trade_app_pay_response\":{\"total_amount\":\"10.00\",\"out_trade_no\":\"" + orderNo
                + "\",\"trade_no\":\"2024010122001\",\"timestamp\":\"2024-01-01 10:00:00\"}}");
        PayTask.setNextResult(paid);

        // Polls the purse screen, still alive under the recharge screen, until it shows the
        // credit.
        TestServer.waitFor(() -> "10.00".equals(text(purse, R.id.my_balance_amount)));
        assertEquals(10, user.purses[0], 0);
        assertEquals(1, user.trades.size());
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void wechatRechargeHandsTheServersOrderToTheSdk() throws Exception {
        openPurse();
        Activity recharge = open(purse, R.id.btn_charge_in);

        // Chooses WeChat Pay and, with no amount chosen, pays the amount the order then records,
        // 5.
        recharge.findViewById(R.id.btn_checked_weixinpay).performClick();
        recharge.findViewById(R.id.btn_recharge_in).performClick();
        TestServer.waitFor(() -> !Device.Wechat.sent.isEmpty());

        PayReq req = (PayReq) Device.Wechat.sent.get(0);
        // The request's prepayId is the key of the server's order, so the app hands over the
        // server's order rather than making its own.
        assertEquals(Double.valueOf(5), user.orders.get(req.prepayId));
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("1900000109", req.partnerId);
        assertTrue(req.checkArgs());
        // No payment reply is delivered, so the balance stays 0.
        assertEquals(0, user.purses[0], 0);
    }

    @Test
    public void alipayWithdrawChecksAmountsAndPasswordThenDebitsIncome() throws Exception {
        user.purses[1] = 50;
        openPurse();
        Activity withdraw = open(purse, R.id.btn_withdraw_cash);
        EditText amount = withdraw.findViewById(R.id.edit_withdraw_amount);

        // Amounts are refused in this order: empty, below 20, then above the income of 50, which
        // 60 trips.
        assertEquals("请输入提现金额", toastAfterClick(withdraw, R.id.btn_withdraw_cash));
        amount.setText("10");
        assertEquals("提现金额须不小于20元！", toastAfterClick(withdraw, R.id.btn_withdraw_cash));
        amount.setText("60");
        assertEquals("提现金额大于收入！", toastAfterClick(withdraw, R.id.btn_withdraw_cash));
        // A digit typed over the selected "60" replaces it; a pasted "1.2.3", or "1.5" beside a dot, is refused.
        amount.setSelection(0, 2);
        amount.onCreateInputConnection(new EditorInfo()).commitText("3", 1);
        assertEquals("3", amount.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "1.2.3"));
        amount.onTextContextMenuItem(android.R.id.paste);
        assertEquals("3", amount.getText().toString());
        amount.setText("3.5");
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "1.5"));
        amount.onTextContextMenuItem(android.R.id.paste);
        assertEquals("3.5", amount.getText().toString());

        // 30 lies between 20 and the income of 50; the queued auth result gives the code A1, which
        // must reach the server before the password dialog is used.
        amount.setText("30");
        Map<String, String> authorised = new HashMap<>();
        authorised.put("resultStatus", "9000");
        authorised.put("result", "success=true&auth_code=\"A1\"&result_code=\"200\"");
        AuthTask.setNextResult(authorised);
        withdraw.findViewById(R.id.btn_withdraw_cash).performClick();
        TestServer.waitFor(() -> "A1".equals(user.aliAuthCode) && ShadowDialog.getLatestDialog() != null);
        // 654321 differs from the user's 123456, so the error dialog shows and income stays 50.
        typePassword("654321");
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_dlg_content) != null);
        assertEquals(app.getString(R.string.msg_content_password_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dlg_content)).getText().toString());
        assertEquals(50, user.purses[1], 0);

        // The auth result is queued again before the second click.
        AuthTask.setNextResult(authorised);
        withdraw.findViewById(R.id.btn_withdraw_cash).performClick();
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_pay_password) != null);
        typePassword("123456");
        // 50 less 30 leaves 20.00; payType 1 is what this Alipay withdrawal records, against 0 for
        // the WeChat one below.
        TestServer.waitFor(() -> "20.00".equals(text(purse, R.id.my_balance_income)));
        assertEquals(1, user.trades.get(0).get("payType"));
        assertTrue(withdraw.isFinishing());
    }

    @Test
    public void wechatWithdrawContinuesWithTheCodeWechatDelivers() throws Exception {
        user.purses[1] = 40;
        Device device = new Device();
        // A Device is used here because the WeChat auth code is handed back through device.wechat.
        device.start("module.money.MyPurseActivity");
        device.waitFor(() -> text(device.top(), R.id.my_balance_income).length() > 0);
        Activity left = device.top();   // left after a recharge given up
        // The first purse is left behind as the recharge screen and then the purse itself are
        // backed out of; a second purse is started for the withdrawal.
        device.tap("btn_charge_in");
        device.back();
        device.back();
        device.start("module.money.MyPurseActivity");
        device.waitFor(() -> text(device.top(), R.id.my_balance_income).length() > 0);
        device.tap("btn_withdraw_cash");
        device.tap("btn_checked_weixinrecharge");
        device.type("edit_withdraw_amount", "25");
        device.tap("btn_withdraw_cash");
        // The app first asks WeChat for a login code with state wechat_sdk_recharge, before any
        // password.
        assertEquals("wechat_sdk_recharge", ((SendAuth.Req) Device.Wechat.sent.get(0)).state);

        // Delivers the code as WeChat would; the password dialog follows, and 40 less 25 leaves
        // 15.00.
        device.wechat("wx-code-1");
        device.waitFor(() -> device.find("et_pay_password").isShown());
        device.type("et_pay_password", "123456");
        device.waitFor(() -> "15.00".equals(((TextView) device.find("my_balance_income")).getText().toString()));
        assertEquals(0, user.trades.get(0).get("payType"));
        device.wait(1000);
        assertEquals("40.00", text(left, R.id.my_balance_income));   // the purse left before listens no more
        // Closed here, as this class has no @After.
        device.close();
    }

    @Test
    public void payPasswordIsSetOnlyAfterTheSmsCode() throws Exception {
        // With no pay password the purse offers the screen that sets one.
        user.payPwd = null;
        openPurse();
        Activity auth = open(purse, R.id.btn_set_pay_password);
        List<String> received = new ArrayList<>();
        // Counts the local broadcasts sent for a pay password change; exactly one is expected at
        // the end.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("com.syronor.knowction.PAYPWD_CHANGE_ACTION"));

        auth.findViewById(R.id.btn_send_code).performClick();
        TestServer.waitFor(() -> server.lastCode(user.username) != null);
        String code = server.lastCode(user.username);
        EditText codeEdit = auth.findViewById(R.id.et_sms_code);
        // Swaps the first digit for a different one, 1 for 2 and anything else for 1, so the code
        // is sure to be wrong: 482913 becomes 182913.
        codeEdit.setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        auth.findViewById(R.id.btn_verify_code).performClick();
        TestServer.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the password fields hidden.
        assertEquals(View.GONE, auth.findViewById(R.id.layout_pay_password).getVisibility());

        codeEdit.setText(code);
        auth.findViewById(R.id.btn_verify_code).performClick();
        TestServer.waitFor(() -> auth.findViewById(R.id.layout_pay_password).getVisibility() == View.VISIBLE);
        ((EditText) auth.findViewById(R.id.et_pay_password_new)).setText("112233");
        ((EditText) auth.findViewById(R.id.et_pay_password_again)).setText("112233");
        auth.findViewById(R.id.btn_confirm_pay_password).performClick();

        TestServer.waitFor(auth::isFinishing);
        assertEquals("112233", user.payPwd);
        assertEquals(1, received.size());
    }

    @Test
    public void recordScreensListWhatTheServerHolds() throws Exception {
        // These two rows must show the labels 充值 and 提现 with 支付宝 and 微信, and amounts as a double
        // followed by 元, so 10 shows as 10.0元.
        user.trades.add(trade(1, 1, 10));
        user.trades.add(trade(2, 0, 25));
        Map<String, Object> expense = trade(2, 0, 2);
        expense.put("notes", "提问");
        user.cash.add(expense);
        openPurse();
        Activity detail = open(purse, R.id.btn_check_trade_detail);
        // The detail screen's root layout holds its entries; child 1 opens the recharge and
        // withdraw records and child 2 the cash records.
        ViewGroup entries = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);

        Activity records = open(entries.getChildAt(1));
        List<String> rows = new ArrayList<>();
        // Texts are collected afresh on each poll because rows arrive after the screen opens;
        // 25.0元 marks that the list is drawn.
        TestServer.waitFor(() -> {
            rows.clear();
            texts(records.getWindow().getDecorView(), rows);
            return rows.contains("25.0元");
        });
        assertTrue(rows.containsAll(Arrays.asList("充值", "支付宝", "10.0元", "提现", "微信")));

        Activity cash = open(entries.getChildAt(2));
        TestServer.waitFor(() -> {
            rows.clear();
            texts(cash.getWindow().getDecorView(), rows);
            return rows.contains("提问");
        });
        assertTrue(rows.containsAll(Arrays.asList("支出", "2.0元")));
    }

    @Test
    public void recordScreensLoadAgainThePageThatFailed() throws Exception {
        // Fifteen rows of each kind with amounts 1 to 15, so row 14 holds amount 15.
        for (int i = 1; i <= 15; i++) {
            user.trades.add(trade(1, 1, i));
            Map<String, Object> expense = trade(2, 0, i);
            expense.put("notes", "提问");
            user.cash.add(expense);
        }
        Device device = new Device();
        for (String records : new String[]{"activity.ReAndWiRecordActivity", "activity.CashInOutRecordActivity"}) {
            device.start(records);
            device.waitFor(() -> device.row(0) != null);
            // A wrong secret and expired sessions make the next page request fail and send the app
            // to the login screen, which back then closes.
            PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, "wrong");
            server.expireSessions();
            device.swipe("pull_to_refresh_recyclerview", "up");
            device.waitFor(() -> device.top() instanceof NewLoginActivity);
            device.back();
            // The right secret is restored before the list asks again.
            PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, user.secret);
            // The finger scrolls up a little and down again to the row the failed page holds.
            View list = ((ViewGroup) device.find("pull_to_refresh_recyclerview")).getChildAt(0);
            list.scrollBy(0, -list.getHeight() / 4);
            // Row 14 must hold the fifteenth entry, 15.0元, which shows only once the page that
            // failed is asked for again.
            device.item("pull_to_refresh_recyclerview", 14);
            assertEquals("15.0元", device.text(14, R.id.tv_trade_amount));
            device.back();
        }
        device.close();
    }

    /**
     * Read under the server's monitor, as orderNo is above.
     */
    private int orderCount() {
        synchronized (server) {
            return user.orders.size();
        }
    }

    /**
     * Builds a record row with a fixed time; handCash is a double, so 10 is shown as 10.0元.
     */
    private static Map<String, Object> trade(int handType, int payType, double cash) {
        Map<String, Object> row = new HashMap<>();
        row.put("handType", handType);
        row.put("payType", payType);
        row.put("handCash", cash);
        row.put("handTime", 1704074400000L);
        return row;
    }
}
