// Stands for the Alipay SDK's AuthTask, an authorisation stand-in: there is no Alipay here, so an
// authorisation answers cancelled (resultStatus 6001) unless a test has set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class AuthTask {
    private static Map<String, String> next;

    public AuthTask(Activity activity) {
    }

    /** For tests: the answer of the next authV2 call. */
    public static synchronized void setNextResult(Map<String, String> result) {
        next = result;
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        synchronized (AuthTask.class) {
            Map<String, String> result = next != null ? next : PayTask.cancelled();
            next = null;
            return result;
        }
    }
}
