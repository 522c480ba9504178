/*
 * Holds one received push message as a LitePal DataSupport row whose columns are the private
 * fields below. Callers fill it through the setters and store it with DataSupport's own save
 * methods.
 */
package com.syronor.knowction.msgpush;

import org.litepal.crud.DataSupport;

/**
 * A received push message, kept in the local database until it is read.
 */
public class MessageRecord extends DataSupport {

    private String userName;

    private String msgType;

    private String msgBody;

    private long msgId;

    private int msgStatus;

    private long msgTime;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }
}
