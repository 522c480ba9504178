// Stand-in for the app's backend server (the real one can't be had): one answerer's attempt on an issue.
package com.syronor.knowction.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** issuesStatus: 1 answering, 2 answered (waiting for the asker), 5 given up. payStatus 2 = paid. */
public class Journal {
    public final String id;
    public final Issue issue;
    public final String answerer;
    public String notes = "", filepath = "", picWidth = "", picHeight = "", degree = "", satisfaction = "", message = "";
    public int issuesStatus = 1, payStatus, isRead = 1;
    public long startTime, endTime, useTime, lastUpdateTime;
    /** The follow-up conversation on this answer: chat messages with the keys of a chat push, oldest first. */
    public final List<Map<String, Object>> voiceList = new ArrayList<>();

    public Journal(String id, Issue issue, String answerer) {
        this.id = id;
        this.issue = issue;
        this.answerer = answerer;
    }
}
