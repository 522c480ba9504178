/*
 * Receives chat records built from incoming push messages.
 */
package com.syronor.knowction;

public interface MessageCallback {
    void onMessage(ChatMsgRecord record);
}
