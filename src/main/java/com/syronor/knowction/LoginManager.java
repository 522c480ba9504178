/*
 * login chains two coded calls: a token request with the stored user id and secret, then a login
 * with that token and the push registration id. When both succeed it sets login_state to true and
 * sends retryCall again through one given callback. startLogin passes no call and no callbacks, so
 * it only renews the session. Either failure goes to fail.
 */
package com.syronor.knowction;

import android.content.Context;
import android.content.Intent;

import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;

import cn.jpush.android.api.JPushInterface;
import retrofit2.Call;

/**
 * Logs in again silently with the stored secret (sso/gettoken, then sso/login, as
 * MainV2Activity.loginByToken does) and then sends the call that met an expired session once more.
 * If the login fails, login_state becomes false, the caller's onError runs and the login screen opens.
 */
public class LoginManager {

    public static void startLogin() {
        login(null, null, null);
    }

    public static <D> void login(final Call<HttpResult<D>> retryCall, final ApiClient.ResultCallback<D> resultCallback,
                                 final ApiClient.CodedCallback<D> codedCallback) {
        final Context context = AppContext.getInstance().getContext();
        final ApiClient apiClient = ApiClient.getInstance(context);
        final LoginApi loginApi = apiClient.createService(LoginApi.class);
        final String userId = CommonUtils.getPrefString(context, UserPrefKeys.userId);
        String secret = PrefUtils.getString(context, UserPrefKeys.userLoginTokenSecret, "");
        apiClient.enqueueWithCode(loginApi.getToken(userId, secret), new ApiClient.CodedCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> result) {
                // The token returned by the first call, result.getData(), is passed as the login's
                // third argument.
                Call<HttpResult<Object>> call = loginApi.login(userId, JPushInterface.getRegistrationID(context), result.getData());
                apiClient.enqueueWithCode(call, new ApiClient.CodedCallback<Object>() {
                    @Override
                    public void onSuccess(HttpResult<Object> result) {
                        PrefUtils.putBoolean(context, "login_state", true);
                        // When both callbacks are given, only resultCallback gets the retried
                        // result; when neither is given, nothing is sent again.
                        if (resultCallback != null) {
                            apiClient.enqueue(retryCall, resultCallback);
                        } else if (codedCallback != null) {
                            apiClient.enqueueWithCode(retryCall, codedCallback);
                        }
                    }

                    @Override
                    public void onError(int retCode, String retMsg) {
                        fail(context, retCode, retMsg, resultCallback, codedCallback);
                    }
                });
            }

            @Override
            public void onError(int retCode, String retMsg) {
                fail(context, retCode, retMsg, resultCallback, codedCallback);
            }
        });
    }

    private static <D> void fail(Context context, int retCode, String retMsg, ApiClient.ResultCallback<D> resultCallback,
                                 ApiClient.CodedCallback<D> codedCallback) {
        // Unlike on success, every callback that was given is told of the error before the login
        // screen opens.
        PrefUtils.putBoolean(context, "login_state", false);
        if (resultCallback != null) resultCallback.onError(retMsg);
        if (codedCallback != null) codedCallback.onError(retCode, retMsg);
        Intent intent = new Intent(context, NewLoginActivity.class);
        // NEW_TASK is set because starting an activity from a context that is not an Activity
        // requires it.
        context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
