/*
 * A question message from the message centre, stored in the local database through LitePal's
 * DataSupport. The issue is held as JSON text in issueJson. getIssueInfo parses that text with
 * Gson the first time it is called and keeps the result. save writes the kept issue back to
 * issueJson before LitePal stores the row. Only isRead can be changed directly, through setIsRead.
 */
package com.syronor.knowction.module.msgcenter.model;

import com.google.gson.Gson;
import com.syronor.knowction.module.question.model.IssueBean;
import org.litepal.crud.DataSupport;

/**
 * A question message of the message centre, cached in the local database. The issue is stored as its JSON text.
 */
public class NewQuestionInfo extends DataSupport {

    private String targetId;

    private long date;

    private int isRead;

    private String title;

    private String type;

    private String issueJson;

    public String getTargetId() {
        return targetId;
    }

    public long getDate() {
        return date;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    private IssueBean issueInfo;

    public IssueBean getIssueInfo() {
        // The issue is parsed only once and then cached. A null issueJson gives null, and
        // getIssueInfo tries to parse again on its next call.
        if (issueInfo == null && issueJson != null) {
            issueInfo = new Gson().fromJson(issueJson, IssueBean.class);
        }
        return issueInfo;
    }

    @Override
    public boolean save() {
        // issueInfo is only set by getIssueInfo, so changes made to the object it returned are
        // written back here. A row whose issue was never read keeps its stored JSON unchanged.
        if (issueInfo != null) {
            issueJson = new Gson().toJson(issueInfo);
        }
        return super.save();
    }
}
