package com.syronor.knowction;

/**
 * The WeChat open platform AppID used for login, pay and share.
 */
public class AppConstants {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
