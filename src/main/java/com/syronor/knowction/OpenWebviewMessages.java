/*
 * Holds the open-webview response, which adds a result string to the base response fields read
 * from a Bundle.
 */
package com.syronor.knowction;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

public class OpenWebviewMessages {
    /**
     * 打开网页返回消息
     *
     */
    public static class OpenWebviewResponse extends BaseResponse {
        public String result; //打开网页结果

        public OpenWebviewResponse() {
        }

        public OpenWebviewResponse(Bundle bundle) {
            readFromBundle(bundle);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_OPEN_WEBVIEW;
        }

        @Override
        public void readFromBundle(Bundle bundle) {
            super.readFromBundle(bundle);
            // A missing key leaves result null, and no check or log follows.
            result = bundle.getString("_wxapi_open_webview_result");
        }
    }
}
