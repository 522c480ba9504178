// Stand-in for the app's backend server (the real one can't be had): one question (issue) as it keeps it.
package com.syronor.knowction.stubserver;

import java.util.ArrayList;
import java.util.List;

/** issuesStatus: 0 new, 1 being answered, 2 failed (refunded), 3 solved (paid), 4 closed. */
public class Issue {
    public final String id;
    public final String owner;
    public String notes = "", filepath = "", picWidth = "", picHeight = "", degree = "", message = "";
    public double price;
    public int payway, issuesStatus, isRead = 1;
    public long insertTime, lastUpdateTime, colsedTime, countdown;
    /** set by myIssues/urgentIssues (ReadAnswerRoutes) */
    public boolean urgent;
    /** when the owner last sent it to the square (issuesCorner/putIssuesCorner, RecordRoutes), 0 never */
    public long cornerTime;
    /** Every answerer's journal on this issue, oldest first. */
    public final List<Journal> journals = new ArrayList<>();

    public Issue(String id, String owner) {
        this.id = id;
        this.owner = owner;
    }

    /** The viewer's latest journal on this issue, or null. */
    public Journal journalOf(String username) {
        for (int i = journals.size() - 1; i >= 0; i--) {
            if (journals.get(i).answerer.equals(username)) return journals.get(i);
        }
        return null;
    }
}
