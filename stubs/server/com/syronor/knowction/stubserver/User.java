// Stand-in for the app's backend server (the real one can't be had): one user account as it keeps it.
package com.syronor.knowction.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Public fields are sent as the "user" map; transient ones stay on the server. */
public class User {
    public String username, nickname = "", logo = "", description = "", email = "", school = "", sciences = "";
    /** level 0 = student (asker), 1 = answerer; isValid 1 once the profile is finished. */
    public int level, isValid;
    public transient int grade;
    public transient String secret, registrationid, payPwd;
    /** bound social accounts: type ("1" WeChat, else QQ) -> openId */
    public transient Map<String, String> openIds = new HashMap<>();
    /** wallet (AccountRoutes): purses by payway 0 rechargeAcount, 1 incomeAcount, 2 diliuAcount; withdrawals left */
    public transient double[] purses = new double[3];
    public transient int presentCount = AccountRoutes.WITHDRAWALS;
    public transient String aliAuthCode;
    public transient long codeVerified;
    /** unpaid recharge orders: order number -> amount; recharge/withdraw records; every purse movement */
    public transient Map<String, Double> orders = new LinkedHashMap<>();
    public transient List<Map<String, Object>> trades = new ArrayList<>(), cash = new ArrayList<>();

    public User(String username, String secret) {
        this.username = username;
        this.secret = secret;
    }
}
