// Stand-in for the app's backend server (the real one can't be had): the main screen's calls, knowledge/version and knowledge/myIssues/* lists.
package com.syronor.knowction.stubserver;

import com.google.gson.JsonArray;

import static com.syronor.knowction.stubserver.StubServer.map;

final class HomeRoutes {
    static final int PAGE_SIZE = 10;

    static void register(final StubServer s) {
        // force is 1 only when the published version is newer than the app's and forced
        s.on("GET", "knowledge/version", false, r -> {
            boolean newer = compare(s.versionName, r.params.getOrDefault("versionCode", "")) > 0;
            return map("force", newer ? s.versionForce : 0, "desc", s.versionDesc, "versionName", s.versionName);
        });
        // the asker's questions: status 1 = still open (0 or 1), 2 = closed (2 or 3), 3 = cancelled (4), as "my questions" tabs them; pages of 10 from 1
        s.on("GET", "knowledge/myIssues/getMyIssues", true, r -> {
            int status = (int) r.num("status", 1);
            String owner = r.p("username") == null ? r.user : r.p("username");
            return page(s, r, (int) r.num("page", 1), i -> i.owner.equals(owner)
                    && (status == 1 ? i.issuesStatus <= 1 : status == 2 ? i.issuesStatus == 2 || i.issuesStatus == 3 : i.issuesStatus == status + 1));
        });
        // the answerers' square: every question still open or being answered; pages of 10 from 1
        s.on("GET", "knowledge/myIssues/queryIssuesCorner", true, r -> square(s, r, (int) r.num("page", 1)));
        // unread answers to the user's questions and unread news on the user's answers, as text
        s.on("GET", "knowledge/myIssues/getUnreadCount", true, r -> {
            int count = 0;
            for (Issue i : s.issues.values()) {
                if (i.owner.equals(r.user) && i.isRead == 0) count++;
                Journal j = i.journalOf(r.user);
                if (j != null && j.isRead == 0) count++;
            }
            return map("count", String.valueOf(count));
        });
    }

    interface Filter { boolean take(Issue i); }

    /** The square's page (from 1): every question still open or being answered. */
    static JsonArray square(StubServer s, StubServer.Req r, int page) {
        return page(s, r, page, i -> i.issuesStatus <= 1);
    }

    /** Newest first; page counts from 1. */
    private static JsonArray page(StubServer s, StubServer.Req r, int page, Filter f) {
        JsonArray out = new JsonArray();
        int skip = (page - 1) * PAGE_SIZE;
        Issue[] all = s.issues.values().toArray(new Issue[0]);
        for (int k = all.length - 1; k >= 0 && out.size() < PAGE_SIZE; k--) {
            if (f.take(all[k]) && skip-- <= 0) out.add(IssueRoutes.issueJson(s, all[k], r.user));
        }
        return out;
    }

    /** Compares dotted version names number by number ("1.2.0" > "1.1.6"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
