package com.syronor.knowction.module.money;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Records each request the app hands to the WeChat SDK, then lets the SDK handle it (WeChat is absent). */
@Implements(WXAPIFactory.class)
public class ShadowWXApi {
    static final List<BaseReq> sent = new ArrayList<>();

    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature, int launchMode) {
        IWXAPI real = reflector(FactoryReflector.class).createWXAPI(context, appId, checkSignature, launchMode);
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) sent.add((BaseReq) args[0]);
            return method.invoke(real, args);
        });
    }

    @ForType(WXAPIFactory.class)
    interface FactoryReflector {
        @Static
        @Direct
        IWXAPI createWXAPI(Context context, String appId, boolean checkSignature, int launchMode);
    }
}
