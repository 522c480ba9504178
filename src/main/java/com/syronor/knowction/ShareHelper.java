/*
 * Wraps a single WeChat API object, created and registered with the app id on the first
 * getInstance call. Both share methods go through share, which builds a text message; they differ
 * only in the target scene.
 */
package com.syronor.knowction;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares text to a WeChat chat or to moments through the WeChat open SDK.
 */
public class ShareHelper {

    private static ShareHelper instance;

    private IWXAPI api;

    private ShareHelper(Context context) {
        api = WXAPIFactory.createWXAPI(context, AppConstants.APP_ID, true);
        api.registerApp(AppConstants.APP_ID);
    }

    public static synchronized ShareHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the shared instance is not tied to the caller's
            // activity.
            instance = new ShareHelper(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isWechatInstalled(Context context) {
        return api.isWXAppInstalled();
    }

    public void shareToWechat(String content, String title) {
        share(content, title, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareToWechatMoments(String content, String title) {
        share(content, title, SendMessageToWX.Req.WXSceneTimeline);
    }

    private void share(String content, String title, int scene) {
        WXMediaMessage message = new WXMediaMessage(new WXTextObject(content));
        message.title = title;
        // The text serves as both the message body and its description.
        message.description = content;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond timestamp makes each request's transaction id distinct, except for two
        // sends in the same millisecond.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }
}
