/*
 * Holds payment order fields that Gson fills from the server's JSON by matching field names;
 * RechargeActivity.startWxPay then copies them into the WeChat SDK pay request.
 */
package com.syronor.knowction.module.money;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    public String appid;
    public String partnerid;
    public String prepayid;
    public String sign;
    public String noncestr;
    public String timestamp;

    @Override
    public String toString() {
        return "OrderInfo{" +
                "appid='" + appid + '\'' +
                ", partnerid='" + partnerid + '\'' +
                ", prepayid='" + prepayid + '\'' +
                ", sign='" + sign + '\'' +
                ", noncestr='" + noncestr + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
