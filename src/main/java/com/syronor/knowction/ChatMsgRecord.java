/*
 * Holds one chat message for ChatMsgAdapter. A voice or picture record is built with a duration
 * and file path, and a text record is built with its content. The display msgType, avatar URL,
 * contact name and three received flags are set after construction.
 */
package com.syronor.knowction;

public class ChatMsgRecord {
    /**
     * Stays 0 unless setMsgType is called; the adapter only recognizes 1 to 6 and draws any other
     * value as a sent voice row.
     */
    private int msgType;    //消息的类型，只对界面呈现
    private String filePath;
    private String txtContent;
    /**
     * All three flags start false, so a record counts as sent until the matching setter marks it
     * received; the adapter reads only the flag for the record's own kind.
     */
    private boolean isReceivedVoiceMsg;   //消息体为语音信息;默认为false
    private boolean isReceivedTxtMsg;    //消息体为文本信息;默认为false
    private boolean isReceivedPicMsg;    //消息体为图片信息;默认为false
    private String avatarUrl;
    //语音消息的播放时长
    private int duration;
    private String contactName;

    public ChatMsgRecord(int duration, String filePath) {
        this.duration = duration;
        this.filePath = filePath;
    }

    public ChatMsgRecord(String txtContent) {
        this.txtContent = txtContent;
    }

    public int getDuration() {
        return duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTxtContent() {
        return txtContent;
    }

    public boolean isReceivedVoiceMsg() {
        return isReceivedVoiceMsg;
    }

    public void setReceivedVoiceMsg(boolean receivedVoiceMsg) {
        isReceivedVoiceMsg = receivedVoiceMsg;
    }

    public boolean isReceivedPicMsg() {
        return isReceivedPicMsg;
    }

    public void setReceivedPicMsg(boolean receivedPicMsg) {
        isReceivedPicMsg = receivedPicMsg;
    }

    public boolean isReceivedTxtMsg() {
        return isReceivedTxtMsg;
    }

    public void setReceivedTxtMsg(boolean receivedTxtMsg) {
        isReceivedTxtMsg = receivedTxtMsg;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    @Override
    public String toString() {
        // Leaves out avatarUrl, duration and contactName.
        return "ChatMsgRecord {" +
                "msgType='" + msgType + '\'' +
                ", filePath='" + filePath + '\'' +
                ", txtContent='" + txtContent + '\'' +
                ", isReceivedVoiMsg='" + isReceivedVoiceMsg + '\'' +
                ", isReceivedTxtMsg='" + isReceivedTxtMsg + '\'' +
                ", isReceivedPicMsg=" + isReceivedPicMsg +
                '}';
    }
}
