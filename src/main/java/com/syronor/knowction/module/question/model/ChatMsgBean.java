/*
 * One message in an answer's follow-up conversation. IssueParser builds it from a chat push or
 * from an entry of a journal's voiceList. EditExtraAnswerActivity.toRecord turns it into a
 * ChatMsgRecord row.
 */
package com.syronor.knowction.module.question.model;

import java.io.Serializable;

/**
 * A chat message of a journal, as a push delivers it (built by IssueParser.ChatMsgDeserializer).
 */
public class ChatMsgBean implements Serializable {

    /**
     * toRecord copies this into the row's contact name, and onMessage compares that name with the
     * open issue to decide whether the row is shown.
     */
    private String issueId;

    private String journalId;

    private String description;

    /**
     * For voice and picture messages this is what the row loads. Messages sent from the app put
     * the uploaded file's URL here.
     */
    private String filePath;

    private String picWidth;

    private String picHeight;

    private String recordTime;

    /**
     * Asker messages are 1 voice, 3 text and 4 picture. Answerer messages are 2 voice, 5 text and
     * 6 picture. Any type other than 3, 4, 5 or 6 is shown as voice.
     */
    private int type;

    /**
     * Seconds as text. toRecord truncates it to whole seconds (for example "4.7" gives 4) and uses
     * 1 when it is empty.
     */
    private String voiceLength;

    private String username;

    private String nickname;

    private String avatarPath;

    private String userDesc;

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setJournalId(String journalId) {
        this.journalId = journalId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPicWidth(String picWidth) {
        this.picWidth = picWidth;
    }

    public void setPicHeight(String picHeight) {
        this.picHeight = picHeight;
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(String voiceLength) {
        this.voiceLength = voiceLength;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public void setUserDesc(String userDesc) {
        this.userDesc = userDesc;
    }
}
