// Stand-in for the app's backend server (the real one can't be had): one of a user's marks (tabs), grouping questions.
package com.syronor.knowction.stubserver;

import java.util.ArrayList;
import java.util.List;

public class Tab {
    public final long id;
    public final String username;
    public String tabName, tabMessage;
    public long insertTime, lastUpdateTime;
    /** the marked questions' ids, in the order they were marked */
    public final List<String> issueIds = new ArrayList<>();

    public Tab(long id, String username) {
        this.id = id;
        this.username = username;
    }
}
