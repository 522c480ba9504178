// Stands for the Alipay SDK's PayTask, a billing stand-in: there is no Alipay here, so a payment
// answers unpaid (resultStatus 6001, cancelled by the user) unless a test has set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> next;

    public PayTask(Activity activity) {
    }

    /** For tests: the answer of the next payV2 call. */
    public static synchronized void setNextResult(Map<String, String> result) {
        next = result;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            Map<String, String> result = next != null ? next : cancelled();
            next = null;
            return result;
        }
    }

    static Map<String, String> cancelled() {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户取消");
        return result;
    }
}
