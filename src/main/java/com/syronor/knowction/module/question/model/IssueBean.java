/*
 * One paid question as the server returns it. Gson maps the server's JSON keys onto the renamed
 * fields through @SerializedName. IssueParser.parseIssue fills these fields for both screens.
 * NewQuestionInfo also uses plain Gson to store an issue as text and read it back.
 * AnswerQuestionActivity reads status, answerList, price and the asker's names to decide whether
 * the viewer may grab the question, answer it, or only look at it.
 */
package com.syronor.knowction.module.question.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.List;

/**
 * An issue (a paid question). Server keys as IssueParser reads them, so plain Gson fills the same fields.
 */
public class IssueBean implements Serializable {

    /**
     * The server's "_id". It is passed back to getIssueById and firstAnswer and is used to match
     * refresh events.
     */
    @SerializedName("_id")
    private String issueId;

    private long insertTime;

    /**
     * The answers to this question. AnswerQuestionActivity looks only at the first entry to find
     * the viewer's own open answer. The list may be null or empty.
     */
    @SerializedName("journalsList")
    private List<JournalBean> answerList;

    @SerializedName("lastUpdateTime")
    private long updateTime;

    /**
     * The spelling stays as written. Renaming the field changes the JSON key that Gson reads and
     * writes, and breaks NewQuestionInfo rows already saved.
     */
    private long colsedTime;

    /**
     * The server's "issueType". No code in these files reads it.
     */
    @SerializedName("issueType")
    private int type;

    @SerializedName("notes")
    private String description;

    /**
     * Empty or null hides the question picture in AnswerQuestionActivity.
     */
    @SerializedName("filepath")
    private String imageUrl;

    private String picWidth;

    private String picHeight;

    /**
     * Shown in the price text as an int, so the fraction is dropped: 12.9 is shown as 12.
     */
    private double price;

    private String degree;

    /**
     * AnswerQuestionActivity treats 0 as open: the question can still be grabbed, and it is
     * grabbed on arrival if the viewer did not ask it. Any other value hides the grab action.
     */
    @SerializedName("issuesStatus")
    private int status;

    /**
     * The server's "countdown". No code in these files reads it.
     */
    @SerializedName("countdown")
    private long remainingTime;

    /**
     * The asker's username. EditExtraAnswerActivity compares it with the stored userId, and any
     * viewer whose id differs is treated as an answerer.
     */
    private String username;

    /**
     * Shown as the asker's name, with username used instead when this is empty.
     */
    private String nickname;

    @SerializedName("logo")
    private String avatarPath;

    @SerializedName("userDescription")
    private String userDesc;

    /**
     * Has no server key mapping; Gson still matches a JSON key named isRead.
     */
    private int isRead;

    /**
     * The server's "message". AnswerQuestionActivity shows it as the status text.
     */
    @SerializedName("message")
    private String issueStatusMsg;

    private String school;

    private String itemType;

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public long getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(long insertTime) {
        this.insertTime = insertTime;
    }

    public List<JournalBean> getAnswerList() {
        return answerList;
    }

    public void setAnswerList(List<JournalBean> answerList) {
        this.answerList = answerList;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setColsedTime(long colsedTime) {
        this.colsedTime = colsedTime;
    }

    public int getType() {
        return type;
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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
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

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public void setUserDesc(String userDesc) {
        this.userDesc = userDesc;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getIssueStatusMsg() {
        return issueStatusMsg;
    }

    public void setIssueStatusMsg(String issueStatusMsg) {
        this.issueStatusMsg = issueStatusMsg;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
