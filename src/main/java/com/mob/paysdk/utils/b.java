package com.mob.paysdk.utils;

import android.text.TextUtils;

import com.mob.MobCommunicator;
import com.mob.MobSDK;
import com.mob.commons.PAYSDK;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.commons.eventrecoder.EventRecorder;
import com.mob.paysdk.PayOrder;
import com.mob.paysdk.PaySDK;
import com.mob.paysdk.beans.ConfigData;
import com.mob.paysdk.beans.QueryData;
import com.mob.paysdk.beans.TicketData;
import com.mob.tools.RxMob;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.Hashon;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the pay request URLs and keeps the server config in memory. Endpoints come from the
 * config only when its status is 200; otherwise the fixed default hosts are used.
 */
public class b {
    private static final String b_3 = "https://conf.pay.mob.com";
    private static final String c_2 = "https://api.pay.mob.com";
    private static String e;
    private static ConfigData a;
    private static DeviceHelper d = DeviceHelper.getInstance(MobSDK.getContext());
    private static Hashon f = new Hashon();

    private static String c(ConfigData config) {
        String host = null;
        String port = null;
        if (e(config)) {
            ConfigData.Res res = config.a();
            ConfigData.Server server = res != null ? res.b() : null;
            Map confPoint = server != null ? server.a() : null;
            host = confPoint != null ? String.valueOf(confPoint.get("host")) : null;
            port = confPoint != null ? String.valueOf(confPoint.get("port")) : null;
        }
        String serverUrl = null;
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            serverUrl = "https://" + host + ":" + port;
        }
        return TextUtils.isEmpty(serverUrl) ? b_3 : serverUrl;
    }

    /**
     * Same as c, but for the api point, falling back to the default api host.
     */
    private static String d(ConfigData config) {
        String host = null;
        String port = null;
        if (e(config)) {
            ConfigData.Res res = config.a();
            ConfigData.Server server = res != null ? res.b() : null;
            Map apiPoint = server != null ? server.b() : null;
            host = apiPoint != null ? String.valueOf(apiPoint.get("host")) : null;
            port = apiPoint != null ? String.valueOf(apiPoint.get("port")) : null;
        }
        String serverUrl = null;
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            serverUrl = "https://" + host + ":" + port;
        }
        return TextUtils.isEmpty(serverUrl) ? c_2 : serverUrl;
    }

    /**
     * The immediate fetch goes straight to the default conf host. The cached config is then
     * unusable for finding one, and calling a() here could re-enter the load.
     */
    private static String b(boolean immediate) {
        return immediate ? b_3 + "/conf" : c(a()) + "/conf";
    }

    /**
     * Loads the config once per process. Any persisted copy becomes the result at once, and a
     * refresh request is then sent.
     */
    public static ConfigData a() {
        if (b.a == null) {
            final String sdkTag = PaySDK.getSdkTag();
            // checkRecord returning this id means the last begin had no matching end. In that case
            // c.a is passed an empty string before the read.
            if ("event_id_config".equals(EventRecorder.checkRecord(sdkTag))) {
                c.a("");
            }
            EventRecorder.prepare();
            EventRecorder.clear();
            EventRecorder.addBegin(sdkTag, "event_id_config");
            String confContent = c.a();
            final ConfigData confData = TextUtils.isEmpty(confContent) ? 
                    null : f.fromJson(confContent, ConfigData.class);
            // Set before the request, so c(a()) inside the fetch and any later caller get this
            // value instead of starting another load.
            b.a = confData;
            
            // Without a valid cached config, fetch it synchronously from the default server
            final boolean useImmediate = !e(confData);
            RxMob.Subscribable sub = RxMob.create(new RxMob.QuickSubscribe<ConfigData>() {
                @Override
                protected void doNext(RxMob.Subscriber<ConfigData> subscriber) throws Throwable {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("apppkg", b.d.getPackageName());
                    params.put("appkey", MobSDK.getAppkey());
                    params.put("appver", b.d.getAppVersionName());
                    params.put("sdkver", PaySDK.getSdkVersion());
                    params.put("plat", 1);
                    String confUrl = b.b(useImmediate);
                    ConfigData conf = b.b(params, confUrl, true, ConfigData.class);
                    subscriber.onNext(conf);
                }
            });
            // With a usable cache, the fetch runs on a new thread and a() returns the cached
            // config. Otherwise it runs on this thread, so a() returns the fresh result.
            sub.subscribeOn(useImmediate ? RxMob.Thread.IMMEDIATE : RxMob.Thread.NEW_THREAD);
            sub.observeOn(RxMob.Thread.IMMEDIATE);
            sub.subscribe(new RxMob.Subscriber<ConfigData>() {
                @Override
                public void onNext(ConfigData t) {
                    a(t);
                }
                
                public void a(ConfigData config) {
                    // Only a 200 response is persisted, but the in-memory config is replaced
                    // either way. A null result makes the next a() load again.
                    if (b.e(config)) {
                        c.a(b.f.fromObject(config));
                    }
                    // Closes the event begun above. If this is never reached, the next load sees
                    // the event still open.
                    EventRecorder.addEnd(sdkTag, "event_id_config");
                    b.a = config;
                }
            });
        }
        return b.a;
    }

    /**
     * A config is usable only if it is non-null and its status is 200.
     */
    private static boolean e(ConfigData config) {
        return config != null && 200 == config.b();
    }

    @SuppressWarnings("unchecked")
    private static <T> T b(HashMap<String, Object> params, String url, boolean appKeyEncrypt, Class<T> resModel) {
        if (appKeyEncrypt) {
            // Only the config request passes true, so only it carries duid.
            params.put("duid", d());
        }
        HashMap<String, Object> engRes = new HashMap<String, Object>();
        try {
            Object res = new MobCommunicator(1024,
            		"009cbd92ccef123be840deec0c6ed0547194c1e471d11b6f375e56038458fb18833e5bab2e1206b261495d7e2d1d9e5aa859e6d4b671a8ca5d78efede48e291a3f",
            		"1dfd1d615cb891ce9a76f42d036af7fce5f8b8efaa11b2f42590ecc4ea4cff28f5f6b0726aeb76254ab5b02a58c1d5b486c39d9da1a58fa6ba2f22196493b3a4cbc283dcf749bf63679ee24d185de70c8dfe05605886c9b53e9f569082eabdf98c4fb0dcf07eb9bb3e647903489ff0b5d933bd004af5be4a1022fdda41f347f1")
            		.requestSynchronized(params, url, false);
            engRes.put("status", 200);
            engRes.put("res", res);
        } catch (Throwable t) {
            if (t instanceof MobCommunicator.NetworkError) {
                MobCommunicator.NetworkError exp = (MobCommunicator.NetworkError) t;
                engRes = f.fromJson(exp.getMessage());
            }
        }
        String carriageResult = f.fromHashMap(engRes);
        return f.fromJson(carriageResult, resModel);
    }

    /**
     * Synchronized so device authorization runs once. A null result is retried on the next call.
     */
    private synchronized static String d() {
        if (e == null) {
            e = DeviceAuthorizer.authorize(new PAYSDK());
        }
        return e;
    }

    /**
     * Endpoint URLs resolve through a(), so the first ticket or result call may trigger the config
     * load.
     */
    private static String e() {
        return d(a()) + "/ticket";
    }

    private static String f() {
        return d(a()) + "/ticket/tid";
    }

    public static TicketData a(PayOrder order, int payChannel) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", MobSDK.getAppkey());
        params.put("orderId", order.getOrderNo());
        // The amount is sent as its decimal string.
        params.put("amount", String.valueOf(order.getAmount()));
        params.put("subject", order.getSubject());
        params.put("body", order.getBody());
        params.put("channel", payChannel);
        params.put("description", order.getDescription());
        params.put("metadata", order.getMetadata());
        params.put("plat", 1);
        return b(params, e(), false, TicketData.class);
    }

    public static TicketData a(String ticketId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", MobSDK.getAppkey());
        params.put("ticketId", ticketId);
        return b(params, f(), false, TicketData.class);
    }

    private static String g() {
        return d(a()) + "/result";
    }

    public static QueryData b(String ticketId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", MobSDK.getAppkey());
        params.put("ticketId", ticketId);
        return b(params, g(), false, QueryData.class);
    }
}
