/*
 * One answerer's attempt at a question: one entry in the issue's journalsList. Gson and
 * IssueParser map the server's JSON keys onto the renamed fields through @SerializedName.
 * AnswerQuestionActivity uses issueStatus, username and journalId to tell whether the viewer holds
 * an answer still in progress. The follow-up conversation comes in under "voiceList". Most fields
 * have setters only, so only the parser fills them.
 */
package com.syronor.knowction.module.question.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.List;

/**
 * A journal: one answerer's attempt on an issue. Server keys as IssueParser reads them.
 */
public class JournalBean implements Serializable {

    /**
     * The server's "_id". It is the journalId used by the answer, give-up and detailAnswer
     * requests.
     */
    @SerializedName("_id")
    private String journalId;

    /**
     * The id of the question this answer belongs to.
     */
    @SerializedName("issuesId")
    private String issueId;

    private long insertTime;

    @SerializedName("lastUpdateTime")
    private long updateTime;

    private long startTime;

    private long endTime;

    private long useTime;

    @SerializedName("journalType")
    private int type;

    @SerializedName("notes")
    private String description;

    @SerializedName("filepath")
    private String imageUrl;

    private String picWidth;

    private String picHeight;

    private double price;

    private String degree;

    /**
     * AnswerQuestionActivity reads 1, with a username equal to the stored userId, as the viewer's
     * own answer still being written. That is what shows the answer form.
     */
    @SerializedName("issuesStatus")
    private int issueStatus;

    private String satisfaction;

    /**
     * Compared with the stored userId, both to find the viewer's own answer and to pick an
     * answerer's conversation.
     */
    private String username;

    private String nickname;

    private String school;

    /**
     * The server's "logo".
     */
    @SerializedName("logo")
    private String avatarPath;

    @SerializedName("userDescription")
    private String userDesc;

    /**
     * The conversation entries, typed as plain Objects. EditExtraAnswerActivity reads voiceList
     * directly from the JSON and parses each entry as a ChatMsgBean rather than using this field.
     */
    @SerializedName("voiceList")
    private List<Object> additionalContents;

    private int isRead;

    /**
     * The server's "message".
     */
    @SerializedName("message")
    private String statusMsg;

    public String getJournalId() {
        return journalId;
    }

    public void setJournalId(String journalId) {
        this.journalId = journalId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setInsertTime(long insertTime) {
        this.insertTime = insertTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPicWidth(String picWidth) {
        this.picWidth = picWidth;
    }

    public void setPicHeight(String picHeight) {
        this.picHeight = picHeight;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public int getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(int issueStatus) {
        this.issueStatus = issueStatus;
    }

    public void setSatisfaction(String satisfaction) {
        this.satisfaction = satisfaction;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSchool(String school) {
        this.school = school;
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

    public void setAdditionalContents(List<Object> additionalContents) {
        this.additionalContents = additionalContents;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }
}
