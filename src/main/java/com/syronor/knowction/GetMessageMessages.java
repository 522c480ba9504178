/*
 * Defines the request for COMMAND_GETMESSAGE_FROM_WX, which carries language and country on top of
 * the base request fields and can be read from and written to a Bundle.
 */
package com.syronor.knowction;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

/*
 * 微信终端Api-相关消息
 *
 */
public final class GetMessageMessages {
    public static class GetMessageRequest extends BaseRequest {
        public String country;
        public String lang;

        public GetMessageRequest() {
        }

        public GetMessageRequest(Bundle bundle) {
            readFromBundle(bundle);
        }

        @Override
        public boolean checkArgs() {
            // Accepts every request, including one whose lang and country are null.
            return true;
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX;
        }

        @Override
        public void readFromBundle(Bundle bundle) {
            super.readFromBundle(bundle);
            lang = bundle.getString("_wxapi_getmessage_req_lang");
            country = bundle.getString("_wxapi_getmessage_req_country");
        }

        @Override
        public void writeToBundle(Bundle bundle) {
            // The keys match readFromBundle, so writing and then reading a request restores lang
            // and country.
            super.writeToBundle(bundle);
            bundle.putString("_wxapi_getmessage_req_lang", lang);
            bundle.putString("_wxapi_getmessage_req_country", country);
        }
    }
}
