/*
 * Holds the create-chatroom response, which adds an extra message string to the base response
 * fields read from a Bundle.
 */
package com.syronor.knowction;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

/**
 * 创建多人聊天
 *
 */
public class CreateChatroomMessages {
    /**
     * 创建多人聊天返回消息
     *
     */
    public static class CreateChatroomResponse extends BaseResponse {
        public String extMsg;

        public CreateChatroomResponse() {
        }

        public CreateChatroomResponse(Bundle bundle) {
            readFromBundle(bundle);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_CREATE_CHATROOM;
        }

        @Override
        public void readFromBundle(Bundle bundle) {
            super.readFromBundle(bundle);
            // A missing key simply leaves extMsg null, with no check or log.
            extMsg = bundle.getString("_wxapi_create_chatroom_ext_msg");
        }
    }
}
