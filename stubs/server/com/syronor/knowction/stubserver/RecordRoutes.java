// Stand-in for the app's backend server (the real one can't be had): the answerer's records, "my answers", the square,
// evaluations of answerers (klabel/evaluate/*, knowledge/collect/evaluation/*) and marks (knowledge/tabManage/*).
package com.syronor.knowction.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.syronor.knowction.stubserver.StubServer.FAILURE;
import static com.syronor.knowction.stubserver.StubServer.map;

final class RecordRoutes {
    static final int PAGE_SIZE = 10;

    static void register(final StubServer s) {
        // the answerer's answers: status 1 = still open, 2 = the question is closed, 3 = given up; pages of 10 from 1
        s.on("GET", "knowledge/myJournals/getMyJournals", true, r -> {
            int status = (int) r.num("status", 1), skip = ((int) r.num("page", 1) - 1) * PAGE_SIZE;
            JsonArray page = new JsonArray();
            Issue[] all = s.issues.values().toArray(new Issue[0]);
            for (int k = all.length - 1; k >= 0 && page.size() < PAGE_SIZE; k--) {
                Journal mine = all[k].journalOf(r.user);
                if (mine == null) continue;
                int group = mine.issuesStatus == 5 ? 3 : all[k].issuesStatus >= 2 ? 2 : 1;
                if (group == status && skip-- <= 0) page.add(withOwnJournalFirst(s, all[k], mine, r.user));
            }
            return page;
        });
        s.on("PUT", "knowledge/myIssues/updateJournalsRead", true, r -> {
            Journal j = r.p("journals_id") == null ? null : s.journals.get(r.p("journals_id"));
            if (j == null) throw new StubServer.Fail(FAILURE, "答题记录不存在");
            if (j.answerer.equals(r.user)) j.isRead = 1;
            return true;
        });
        // the owner sends a question to the square again: it goes to the top of the square's time order
        s.on("PUT", "knowledge/issuesCorner/putIssuesCorner", true, r -> {
            Issue i = IssueRoutes.issue(s, r.p("issues_id"));
            if (!i.owner.equals(r.user)) throw new StubServer.Fail(FAILURE, "不是你的问题");
            i.cornerTime = i.lastUpdateTime = System.currentTimeMillis();
            return true;
        });

        s.on("GET", "klabel/evaluate/feature", true, r -> Evaluation.FEATURES);
        // the asker rates the answerer of one of his questions once, with at least one tag of the chosen group
        s.on("POST", "klabel/evaluate/issuescomment", true, r -> {
            Issue i = IssueRoutes.issue(s, r.p("issueid"));
            String touser = r.need("touser", "请选择评价对象");
            if (!i.owner.equals(r.user) || !r.user.equals(r.p("fromuser"))) throw new StubServer.Fail(FAILURE, "不是你的问题");
            if (i.journalOf(touser) == null) throw new StubServer.Fail(FAILURE, "该用户没有解答这个问题");
            for (Evaluation e : s.evaluations) {
                if (e.issueid.equals(i.id) && e.touser.equals(touser)) throw new StubServer.Fail(FAILURE, "已经评价过了");
            }
            int iswell = (int) r.num("iswell", 0);
            List<String> keys = Arrays.asList(r.need("features", "请选择一个评价").split(","));
            for (String k : keys) {
                if (tagText(iswell, k) == null) throw new StubServer.Fail(FAILURE, "没有这个评价: " + k);
            }
            s.evaluations.add(new Evaluation(r.user, touser, i.id, (int) r.num("anonymity", 1), iswell, keys));
            return true;
        });
        s.on("GET", "knowledge/collect/evaluation/fromuser/{username}/{pageno}", true, r -> evaluations(s, r, true));
        s.on("GET", "knowledge/collect/evaluation/touser/{username}/{pageno}", true, r -> evaluations(s, r, false));

        s.on("GET", "knowledge/tabManage/getMyTab", true, r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Tab t : s.tabs) if (t.username.equals(r.user)) out.add(tabJson(t));
            return out;
        });
        // the whole list for every page: the screen replaces its list with each page
        s.on("GET", "knowledge/tabManage/getTabIssues", true, r -> {
            JsonArray out = new JsonArray();
            for (String id : ownTab(s, r).issueIds) {
                Issue i = s.issues.get(id);
                if (i != null) out.add(IssueRoutes.issueJson(s, i, r.user));
            }
            return out;
        });
        // tabId -1 makes a new mark, any other edits that mark
        s.on("PUT", "knowledge/tabManage/addTab", true, r -> {
            String name = r.need("tabName", "请输入标题"), message = r.need("tabMessage", "请输入内容描述");
            Tab t = r.num("tabId", -1) == -1 ? new Tab(++s.lastId, r.user) : ownTab(s, r);
            if (t.insertTime == 0) {
                t.insertTime = System.currentTimeMillis();
                s.tabs.add(t);
            }
            t.tabName = name;
            t.tabMessage = message;
            t.lastUpdateTime = System.currentTimeMillis();
            return tabJson(t);
        });
        s.on("DELETE", "knowledge/tabManage/removeTab", true, r -> s.tabs.remove(ownTab(s, r)));
        // tabId holds one or more ids joined by commas
        s.on("PUT", "knowledge/tabManage/addIssuesTab", true, r -> {
            Issue i = IssueRoutes.issue(s, r.p("issuesId"));
            for (String id : r.need("tabId", "请选择标记").split(",")) {
                Tab t = ownTab(s, r.user, id);
                if (!t.issueIds.contains(i.id)) t.issueIds.add(i.id);
                t.lastUpdateTime = System.currentTimeMillis();
            }
            return true;
        });
        s.on("DELETE", "knowledge/tabManage/removeIssuesTab", true, r -> {
            Tab t = ownTab(s, r);
            if (!t.issueIds.remove(r.p("issuesId"))) throw new StubServer.Fail(FAILURE, "该问题不在这个标记中");
            t.lastUpdateTime = System.currentTimeMillis();
            return true;
        });
    }

    /** The answerer's form of knowledge/journals/getMyJournals: his journals, newest first, pages of 10 from 0. */
    static JsonArray answerRecords(StubServer s, StubServer.Req r) {
        JsonArray page = new JsonArray();
        int skip = (int) r.num("page", 0) * PAGE_SIZE;
        Journal[] all = s.journals.values().toArray(new Journal[0]);
        for (int k = all.length - 1; k >= 0 && page.size() < PAGE_SIZE; k--) {
            if (!all[k].answerer.equals(r.user) || skip-- > 0) continue;
            JsonObject o = IssueRoutes.journalJson(s, all[k]);
            o.addProperty("nickname", s.user(all[k].issue.owner).nickname); // the row names the asker
            page.add(o);
        }
        return page;
    }

    /** The issue as the viewer's "my answers" list reads it: the viewer's own journal first. */
    private static JsonObject withOwnJournalFirst(StubServer s, Issue i, Journal mine, String viewer) {
        JsonObject o = IssueRoutes.issueJson(s, i, viewer);
        JsonArray list = new JsonArray();
        list.add(IssueRoutes.journalJson(s, mine));
        for (int k = i.journals.size() - 1; k >= 0; k--) {
            if (i.journals.get(k) != mine) list.add(IssueRoutes.journalJson(s, i.journals.get(k)));
        }
        o.add("journalsList", list);
        return o;
    }

    /** The text of tag key in the group iswell, or null. */
    private static String tagText(int iswell, String key) {
        for (Map<String, Object> g : Evaluation.FEATURES) {
            if (((Integer) g.get("iswell")) != iswell) continue;
            for (Object o : (List<?>) g.get("optionals")) {
                if (key.equals(((Map<?, ?>) o).get("key"))) return (String) ((Map<?, ?>) o).get("value");
            }
        }
        return null;
    }

    /** Evaluations the user gave (sent) or was given, newest first, pages of 10 from 1; anonymous givers stay unnamed. */
    private static List<Map<String, Object>> evaluations(StubServer s, StubServer.Req r, boolean sent) {
        String user = r.p("username");
        int skip = ((int) r.num("pageno", 1) - 1) * PAGE_SIZE;
        List<Map<String, Object>> out = new ArrayList<>();
        for (int k = s.evaluations.size() - 1; k >= 0 && out.size() < PAGE_SIZE; k--) {
            Evaluation e = s.evaluations.get(k);
            if (!user.equals(sent ? e.fromuser : e.touser) || skip-- > 0) continue;
            List<String> values = new ArrayList<>();
            for (String key : e.keys) values.add(tagText(e.iswell, key));
            Issue i = s.issues.get(e.issueid);
            out.add(map("anonymity", e.anonymity,
                    "fromUser", !sent && e.anonymity != 0 ? map() : map("nickname", s.user(e.fromuser).nickname),
                    "toUser", map("nickname", s.user(e.touser).nickname), "evaluateTime", e.time, "values", values,
                    "simpleIssue", map("_id", i.id, "notes", i.notes, "filepath", i.filepath)));
        }
        return out;
    }

    private static Map<String, Object> tabJson(Tab t) {
        return map("id", t.id, "username", t.username, "tabName", t.tabName, "tabMessage", t.tabMessage,
                "issuesCount", t.issueIds.size(), "insertTime", t.insertTime, "lastUpdateTime", t.lastUpdateTime);
    }

    private static Tab ownTab(StubServer s, StubServer.Req r) {
        return ownTab(s, r.user, r.p("tabId"));
    }

    private static Tab ownTab(StubServer s, String user, String id) {
        for (Tab t : s.tabs) {
            if (String.valueOf(t.id).equals(id) && t.username.equals(user)) return t;
        }
        throw new StubServer.Fail(FAILURE, "标记不存在");
    }
}
