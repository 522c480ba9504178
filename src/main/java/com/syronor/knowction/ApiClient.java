/*
 * Builds one shared Retrofit instance and turns its Calls into success or error callbacks. The
 * OkHttp client keeps cookies through CookieJarImpl over SPCookieStore, trusts the certificate
 * SslHelper loads, and can add body logging and an extra interceptor. Both enqueue methods read
 * the HttpResult code: 200 is success, -999 means the session expired and a clone of the call goes
 * to LoginManager.login, and anything else is an error. The single lastCall field stops a retried
 * call that gets -999 again from being retried endlessly.
 */
package com.syronor.knowction;

import com.google.gson.GsonBuilder;
import android.content.Context;

import com.google.gson.Gson;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.http.cookie.CookieJarImpl;
import com.syronor.knowction.http.cookie.store.SPCookieStore;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * network util class based on retrofit 2
 */

public class ApiClient {

    /**
     * createSocketFactory must run before getTrustManager because it is what sets the trust
     * manager; Java evaluates the two arguments left to right, which keeps that order.
     */
    private ApiClient(Context context){
        this.context = context;
        Gson gson = new GsonBuilder().create();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .cookieJar(new CookieJarImpl(new SPCookieStore(context)))
                .sslSocketFactory(SslHelper.getInstance().createSocketFactory(), SslHelper.getInstance().getTrustManager());

        if (AppInfo.isHttpBodyLogEnabled()) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
            //log打印级别，决定了log显示的详细程度
            logging.setLevel(HttpLoggingInterceptor.Level.BODY );
            clientBuilder.addNetworkInterceptor(logging);
        }

        if (AppInfo.isStethoEnabled()) {
            try {
                // The interceptor is created by class name through Reflections, so this code
                // builds without that library; if the class is absent the exception is only
                // printed and the client is built without it.
                clientBuilder.addNetworkInterceptor((Interceptor) Reflections.newInstance(Class.forName("com.facebook.stetho.okhttp3.StethoInterceptor"), new Class[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The system property knowction.api overrides the default base URL. Callbacks run through
        // AppContext's handler, so onResponse and onFailure below execute on that handler's thread
        // rather than on OkHttp's.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("knowction.api", "https://www.service.example/1.1.6/"))
                .callbackExecutor(AppContext.getInstance().getHandler()::post)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(clientBuilder.build())
                .build();
    }

    /**
     * Double-checked locking creates the instance once; only the context from the first call is
     * kept, and later arguments are ignored.
     */
    public static ApiClient getInstance(Context context)
    {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient(context);
                }
            }
        }

        return instance;
    }

    public <T> T createService(Class<T> service){
        return retrofit.create(service);
    }

    /**
     *  数据接收回调
     * @param call 调用uri
     * @param resultCallback 接收回调
     */
    public <D> void enqueue(Call<HttpResult<D>> call, final ResultCallback<D> resultCallback){
        Logger.debug(tag, "enqueueCall call:" + call);
        call.enqueue(new Callback<HttpResult<D>>() {
            @Override
            public void onResponse(Call<HttpResult<D>> call, Response<HttpResult<D>> response) {
                // Retrofit gives a null body for non-2xx HTTP statuses, which lands in the first
                // branch.
                HttpResult<D> result = response.body();
                if (null == result) {
                    if (null != resultCallback)
                        resultCallback.onError("没有请求到数据!");
                } else if (result.getCode() == 200) {
                    if (null != resultCallback) resultCallback.onSuccess(result);
                } else if (result.getCode() == -999) {//session过期,重新登录后再次调用
                    Logger.debug(tag, "onResponse code is -999 and recall it after re_login:" + call);
                    // Example: call A returns -999, so lastCall becomes its clone A' and A' goes
                    // to LoginManager.login; if A' then returns -999, it equals lastCall, so a
                    // toast and an error follow instead of another login. The clone is needed
                    // because a Retrofit Call that has run cannot be enqueued again.
                    if (lastCall == call) {
                        CommonUtils.showToast(context, "超时重试失败");
                        if (null != resultCallback) resultCallback.onError(result.getMsg());
                    } else {
                        lastCall = call.clone();
                        // The plain callback goes in the second argument slot and null in the
                        // third; enqueueWithCode fills the slots the other way round.
                        LoginManager.login((Call<HttpResult<D>>) lastCall, resultCallback, null);//重新登录后再次调用
                    }
                } else if (resultCallback != null) {
                    Logger.error(tag, "response retCode=" + result.getCode() + ", retMsg=" + result.getMsg());
                    resultCallback.onError(result.getMsg());
                }
            }

            @Override
            public void onFailure(Call<HttpResult<D>> call, Throwable t) {
                if (null != resultCallback) resultCallback.onError(t.toString());
            }

        });
    }

    /**
     * 带返回码的回调
     */
    public <D> void enqueueWithCode(Call<HttpResult<D>> call, final CodedCallback<D> resultCallback) {
        // Same flow as enqueue, but errors carry a code: 0 for a missing body, the server's code
        // for a rejected result or a repeated -999, and Integer.MIN_VALUE for transport failures.
        call.enqueue(new Callback<HttpResult<D>>() {
            @Override
            public void onResponse(Call<HttpResult<D>> call, Response<HttpResult<D>> response) {
                HttpResult<D> result = response.body();

                if (null == result) {
                    if (null != resultCallback) resultCallback.onError(0, "没有请求到数据!");
                } else if (result.getCode() == 200) {
                    if (null != resultCallback) resultCallback.onSuccess(result);
                } else if (result.getCode() == -999) {//session过期,重新登录后再次调用
                    Logger.debug(tag, "onResponse code is -999 and recall it after re_login:"+ call);
                    if (lastCall == call) {
                        CommonUtils.showToast(context, "超时重试失败");
                        if (null != resultCallback) resultCallback.onError(result.getCode(), result.getMsg());
                    } else {
                        lastCall = call.clone();
                        LoginManager.login((Call<HttpResult<D>>) lastCall, null, resultCallback);//重新登录后再次调用
                    }
                } else if (resultCallback != null) {
                    Logger.error(tag, "response retCode=" + result.getCode() + ", retMsg=" + result.getMsg());
                    resultCallback.onError(result.getCode(), result.getMsg());
                }
            }

            @Override
            public void onFailure(Call<HttpResult<D>> call, Throwable t) {
                if (null != resultCallback) resultCallback.onError(Integer.MIN_VALUE, t.toString());
            }

        });
    }


    public interface ResultCallback<D> {
        void onSuccess(HttpResult<D> hsResult);
        void onError(String errorMsg);
    }

    public interface CodedCallback<D> {
        void onSuccess(HttpResult<D> hsResult);
        void onError(int retCode, String retMsg);
    }

    private static ApiClient instance;
    private Context context;
    private Retrofit retrofit;
    private String tag = "HttpRequest";
    /**
     * Holds the clone of the most recent call retried after -999; its type is Object so that it
     * can hold calls of any result type.
     */
    private Object lastCall;
}
