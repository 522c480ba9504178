/*
 * Handles push type "15" on a received notification by logging the user out: it clears shown
 * notifications, stops if the stored login flag is already false, clears the push alias, then
 * calls the logout API. Only a successful response flips the stored login flags and, when the app
 * is in the foreground, brings the main activity to the top; an error leaves the stored state
 * unchanged.
 */
package com.syronor.knowction;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.syronor.knowction.base.MainApplication;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.home.MainV2Activity;

import retrofit2.Call;

public class LoginExpiredHandler extends PushHandler {
    @Override
    public String[] names() {
        return new String[]{JPushInterface.ACTION_NOTIFICATION_RECEIVED};
    }

    @Override
    public boolean check(String type) {
        return "15".equals(type);
    }

    @Override
    public void request(String action, String type, PushMessage message) {
        final Context context = MainApplication.getInstance();
        //清理所有通知
        JPushInterface.clearAllNotifications(context);
        //判断是否登陆
        boolean loginState = PrefUtils.getBoolean(context, "login_state", false);
        if (!loginState) {
            return;
        }
        //退出登录
        JPushInterface.setAlias(context.getApplicationContext(), 1, "");
        // The logout call runs asynchronously, so the login flag stays true until its success
        // callback runs.
        ApiClient client = ApiClient.getInstance(context);
        LoginApi loginService = client.createService(LoginApi.class);
        Call<HttpResult<Boolean>> call = loginService.logout();
        client.enqueue(call, new ApiClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(HttpResult<Boolean> result) {
                //退出后，重置与登录相关的持久化状态
                //重置登录状态为false
                PrefUtils.putBoolean(context, "login_state", false);
                //标记为未登录状态
                PrefUtils.putBoolean(context, "un_login_state", true);
                //如果不在后台，就回到首页
                if (!CommonUtils.isAppInBackground(context)) {
                    Intent intent = new Intent(context, MainV2Activity.class);
                    // NEW_TASK is required because the application context is not an activity;
                    // CLEAR_TOP removes screens above an existing main activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError(String errorMsg) {

            }
        });
    }
}
