// Stand-in for the app's backend server (the real one can't be had): wallet endpoints knowledge/account/*,
// knowledge/aliPay/*, knowledge/wxPay/*, sso/verifyCode and sso/oAuth2. Alipay and WeChat themselves are absent:
// orders are made here, and a recharge is credited only against an unpaid order of the same amount.
package com.syronor.knowction.stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.syronor.knowction.stubserver.StubServer.FAILURE;
import static com.syronor.knowction.stubserver.StubServer.map;

final class AccountRoutes {
    static final int RECHARGE = 0, INCOME = 1, DILIU = 2;
    static final int WITHDRAWALS = 3, PAGE = 10, REFUSED = -2, SHORT = -100;
    static final double MIN_WITHDRAW = 20, MAX_RECHARGE = 5000;
    static final String WX_APP_ID = "YOUR_WECHAT_APP_ID", WX_PARTNER = "1900000109", WX_KEY = "stubserver-wxpay-key";

    static void register(final StubServer s) {
        s.on("POST", "knowledge/account/myAccount", true, r -> {
            User u = s.users.get(r.user);
            return map("rechargeAcount", u.purses[RECHARGE], "incomeAcount", u.purses[INCOME],
                    "diliuAcount", u.purses[DILIU], "presentCount", u.presentCount, "paypwd", u.payPwd == null ? "" : "******");
        });
        s.on("POST", "knowledge/account/myTradingRecord", true, r -> page(s.users.get(r.user).trades, r));
        s.on("POST", "knowledge/account/myHandCash", true, r -> page(s.users.get(r.user).cash, r));
        s.on("POST", "sso/verifyCode", true, r -> {
            String code = r.need("code", "验证码不能为空");
            if (!code.equals(s.codes.get(r.user))) throw new StubServer.Fail(FAILURE, "验证码错误");
            s.codes.remove(r.user);
            s.users.get(r.user).codeVerified = System.currentTimeMillis();
            return true;
        });
        s.on("POST", "knowledge/account/setPayPwd", true, r -> {
            User u = s.users.get(r.user);
            if (System.currentTimeMillis() - u.codeVerified > 10 * 60 * 1000L) throw new StubServer.Fail(FAILURE, "请先验证手机号");
            String pwd = s.decryptPayPassword(r.need("paypwd", "支付密码不能为空"));
            if (!pwd.matches("\\d{6}")) throw new StubServer.Fail(FAILURE, "支付密码须为6位数字");
            u.payPwd = pwd;
            u.codeVerified = 0;
            return true;
        });
        s.on("POST", "knowledge/aliPay/payParameter", true, r -> {
            String no = newOrder(s, r);
            // The order string has no sign, sign_type, charset or timestamp, and puts out_trade_no
            // and total_amount at the top level, unlike the order string for Alipay's app pay,
            // which the server signs and which carries the trade number and amount inside
            // biz_content.
            return "app_id=stubserver&method=alipay.trade.app.pay&out_trade_no=" + no + "&total_amount=" + r.p("acount");
        });
        s.on("POST", "knowledge/account/rechargeAmount", true, r -> {
            User u = s.users.get(r.user);
            String no = r.need("tradeNo", "订单号不能为空");
            double amount = r.num("acount", 0);
            Double ordered = u.orders.get(no);
            if (ordered == null || Math.abs(ordered - amount) > 0.001) throw new StubServer.Fail(FAILURE, "订单不存在或金额不符");
            u.orders.remove(no);
            move(u, RECHARGE, amount, "充值");
            long time = r.p("handTime") == null ? System.currentTimeMillis()
                    : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(r.p("handTime")).getTime();
            trade(u, 1, (int) r.num("payType", 1), amount, time);
            return true;
        });
        s.on("POST", "knowledge/wxPay/wxPayParameter", true, r -> {
            String prepayId = newOrder(s, r);
            Map<String, Object> order = map("appid", WX_APP_ID, "noncestr", s.hex(16), "package", "Sign=WXPay",
                    "partnerid", WX_PARTNER, "prepayid", prepayId, "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder signed = new StringBuilder();
            for (String k : order.keySet()) signed.append(k).append('=').append(order.get(k)).append('&');
            order.put("sign", md5(signed + "key=" + WX_KEY).toUpperCase());
            return order;
        });
        s.on("POST", "knowledge/aliPay/userAuthority", true, r ->
                "apiname=com.alipay.account.auth&app_id=stubserver&auth_type=AUTHACCOUNT&target_id=" + s.hex(8));
        s.on("POST", "knowledge/aliPay/confirmWXPayOrAliPay", true, r -> {
            s.users.get(r.user).aliAuthCode = r.need("auth_code", "授权码不能为空");
            return true;
        });
        s.on("POST", "knowledge/aliPay/alipayCash", true, r -> {
            User u = s.users.get(r.user);
            if (u.aliAuthCode == null) throw new StubServer.Fail(REFUSED, "请先授权支付宝");
            return withdraw(s, u, r, 1);
        });
        s.on("POST", "knowledge/wxPay/wechatCash", true, r -> {
            r.need("auth_code", "请先授权微信");
            return withdraw(s, s.users.get(r.user), r, 0);
        });
        s.on("POST", "sso/oAuth2", false, r -> {
            // the WeChat server is absent: one code stands for one WeChat user
            String openId = md5(r.need("code", "code不能为空")).substring(0, 16), type = r.params.getOrDefault("type", "1");
            for (User u : s.users.values()) {
                if (openId.equals(u.openIds.get(type))) {
                    s.newSession(r, u.username);
                    Map<String, Object> data = SsoRoutes.loginData(s, u);
                    data.putAll(map("openId", openId, "type", type, "isBind", true));
                    return data;
                }
            }
            return map("openId", openId, "type", type, "isBind", false);
        });
    }

    /** Checks the RSA-encrypted pay password: code -1 when none is set or it differs. */
    static void checkPayPassword(StubServer s, User u, String encrypted) throws Exception {
        if (u.payPwd == null || encrypted == null || !u.payPwd.equals(s.decryptPayPassword(encrypted))) {
            throw new StubServer.Fail(FAILURE, "支付密码错误");
        }
    }

    /** Adds amount (negative: takes) to purse 0/1/2 and records it; code -100 when the purse is short. */
    static void move(User u, int purse, double amount, String notes) {
        if (u.purses[purse] + amount < -0.001) throw new StubServer.Fail(SHORT, "余额不足");
        u.purses[purse] += amount;
        u.cash.add(0, map("handType", amount >= 0 ? 1 : 2, "purse", purse, "handCash", Math.abs(amount),
                "handTime", System.currentTimeMillis(), "notes", notes));
    }

    private static void trade(User u, int handType, int payType, double amount, long time) {
        u.trades.add(0, map("handType", handType, "payType", payType, "handCash", amount, "handTime", time));
    }

    private static Object withdraw(StubServer s, User u, StubServer.Req r, int payType) throws Exception {
        checkPayPassword(s, u, r.p("paypwd"));
        double amount = r.num("acount", 0);
        if (amount < MIN_WITHDRAW) throw new StubServer.Fail(REFUSED, "提现金额须不小于20元！");
        if (u.presentCount <= 0) throw new StubServer.Fail(REFUSED, "提现次数已用完");
        move(u, INCOME, -amount, payType == 1 ? "提现到支付宝" : "提现到微信");
        u.presentCount--;
        trade(u, 2, payType, amount, System.currentTimeMillis());
        return true;
    }

    /** An unpaid recharge order of acount for the session user; its number. */
    private static String newOrder(StubServer s, StubServer.Req r) {
        double amount = r.num("acount", 0);
        if (amount <= 0 || amount > MAX_RECHARGE) throw new StubServer.Fail(REFUSED, "充值金额无效");
        String no = s.hex(12);
        s.users.get(r.user).orders.put(no, amount);
        return no;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, StubServer.Req r) {
        int from = (int) r.num("page", 0) * PAGE;
        return new ArrayList<>(rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE, rows.size())));
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
