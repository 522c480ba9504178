/*
 * Holds the join-chatroom response, which reads an extra message string on top of the base
 * response fields.
 */
package com.syronor.knowction;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

/**
 * 加入多人聊天
 *
 */
public class JoinChatroomMessages {
    /**
     * 加入多人聊天返回消息
     *
     */
    public static class JoinChatroomResponse extends BaseResponse {
        public String extMsg;

        public JoinChatroomResponse() {
        }

        public JoinChatroomResponse(Bundle bundle) {
            readFromBundle(bundle);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_JOIN_CHATROOM;
        }

        @Override
        public void readFromBundle(Bundle bundle) {
            super.readFromBundle(bundle);
            // With the key absent, extMsg is null; nothing is checked or logged.
            extMsg = bundle.getString("_wxapi_join_chatroom_ext_msg");
        }

    }
}
