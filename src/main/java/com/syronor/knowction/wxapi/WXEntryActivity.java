/*
 * Receives WeChat SDK responses delivered by intent, lets the SDK pass them to onResp, and
 * finishes straight away so no screen stays open. Only successful sign-in responses are used,
 * routed by their state: one posts the code on the app's event bus as "recharge_code", the other
 * sends it to the login API and posts "other_login" with the parsed user. Failed, cancelled and
 * other response types are dropped.
 */
package com.syronor.knowction.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AppConstants;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.LoginApi;
import com.syronor.knowction.http.UserBean;
import com.syronor.knowction.http.bean.HttpResult;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat delivers its answer to a SendAuth request here. State "wechat_sdk_recharge" hands the
 * code to the withdraw screen, state "wechat_sdk_login" signs in with it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wechatApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is built only here, so onNewIntent relies on onCreate having run first for this
        // instance.
        wechatApi = WXAPIFactory.createWXAPI(this, AppConstants.APP_ID, true);
        wechatApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps later getIntent calls in line with the intent just delivered.
        setIntent(intent);
        wechatApi.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A cancelled or denied sign-in returns here, so listeners get no event at all.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            return;
        }
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        if ("wechat_sdk_recharge".equals(authResp.state)) {
            EventBus.getInstance().post(new Event("recharge_code", authResp.code));
        } else if ("wechat_sdk_login".equals(authResp.state)) {
            // The application context is used because this activity finishes before the network
            // reply can arrive.
            ApiClient client = ApiClient.getInstance(getApplicationContext());
            client.enqueue(client.createService(LoginApi.class).oAuth2Login(authResp.code, "1"),
                    new ApiClient.ResultCallback<JsonObject>() {
                        @Override
                        public void onSuccess(HttpResult<JsonObject> result) {
                            UserBean user = new Gson().fromJson(result.getData(), UserBean.class);
                            // The result is serialised and parsed back as a raw HttpResult, so the
                            // event carries a separate object from the one the callback received.
                            EventBus.getInstance().post(new Event("other_login", user, new Gson().fromJson(new Gson().toJson(result), HttpResult.class)));
                        }

                        // A failed login posts nothing, so no listener hears about it.
                        @Override
                        public void onError(String errorMsg) {
                        }
                    });
        }
    }
}
