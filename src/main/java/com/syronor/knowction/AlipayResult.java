/*
 * Copies the three known keys of the payment result map into fields. Other keys are ignored, and a
 * null map leaves every field null.
 */
package com.syronor.knowction;

import android.text.TextUtils;

import java.util.Map;

/**
 * The map that Alipay's PayTask.payV2 returns: keys resultStatus, result (JSON text) and memo.
 */
public class AlipayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AlipayResult(Map<String, String> payResults) {
        if (payResults == null) {
            return;
        }
        for (String key : payResults.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = payResults.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = payResults.get(key);
            } else if (TextUtils.equals(key, "memo")) {
                memo = payResults.get(key);
            }
        }
    }

    @Override
    public String toString() {
        // Fields that were never set print as null, e.g. a map holding only resultStatus A gives
        // "resultStatus={A};memo={null};result={null}".
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
