// Stand-in for the app's backend server (the real one can't be had): questions and answers, knowledge/issues/* and knowledge/journals/*.
package com.syronor.knowction.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static com.syronor.knowction.stubserver.StubServer.FAILURE;
import static com.syronor.knowction.stubserver.StubServer.map;

final class IssueRoutes {
    static final long ANSWER_WINDOW = 30 * 60 * 1000L;

    static void register(final StubServer s) {
        // addIssue, addIssueWithFile, addIssueWithPicture: the pay password is checked (-1), then the
        // price is taken from the purse payway names (-100 when short, or when none is named)
        s.on("POST", "knowledge/issues/add", true, r -> {
            if (r.p("description") == null && r.p("filepath") == null) throw new StubServer.Fail(FAILURE, "请编辑问题描述后提交");
            User u = s.user(r.user);
            AccountRoutes.checkPayPassword(s, u, r.p("paypwd"));
            int payway = (int) r.num("payway", -1);
            if (payway < 0 || payway > 2) throw new StubServer.Fail(AccountRoutes.SHORT, "余额不足");
            AccountRoutes.move(u, payway, -r.num("price", 1), "提问");
            Issue i = add(s, r.user, r.p("description"), r.num("price", 1), r.p("filepath"), r.p("picWidth"), r.p("picHeight"));
            i.payway = payway;
            return map("issues", issueJson(s, i, r.user));
        });
        s.on("POST", "knowledge/issues/getIssuesById", true, r -> issueJson(s, issue(s, r.p("issues_id")), r.user));
        s.on("POST", "knowledge/journals/firstAnswer", true, r -> {
            Issue i = issue(s, r.p("issues_id"));
            if (i.issuesStatus != 0) throw new StubServer.Fail(FAILURE, "问题已经被抢答");
            long now = System.currentTimeMillis();
            Journal j = new Journal(String.valueOf(++s.lastId), i, r.user);
            j.startTime = j.lastUpdateTime = now;
            j.message = "正在解答";
            i.journals.add(j);
            s.journals.put(j.id, j);
            i.issuesStatus = 1;
            i.message = "正在解答";
            i.lastUpdateTime = now;
            return map("issues", issueJson(s, i, r.user), "journals", journalJson(s, j));
        });
        // answerJournalWithNotes, answerJournalWithFile, answerJournal: notes and/or filepath, with degree
        s.on("POST", "knowledge/journals/answer", true, r -> {
            Journal j = ownJournal(s, r);
            if (r.p("notes") == null && r.p("filepath") == null) throw new StubServer.Fail(FAILURE, "请输入答案");
            long now = System.currentTimeMillis();
            j.notes = r.p("notes") == null ? "" : r.p("notes");
            j.filepath = r.p("filepath") == null ? "" : r.p("filepath");
            j.degree = r.params.getOrDefault("degree", "");
            j.endTime = j.lastUpdateTime = now;
            j.useTime = now - j.startTime;
            j.issuesStatus = 2;
            j.message = "已回答";
            j.issue.degree = j.degree;
            j.issue.message = "已回答，请查看";
            j.issue.isRead = 0;
            j.issue.lastUpdateTime = now;
            s.messages.answerGiven(j);
            return journalJson(s, j);
        });
        s.on("POST", "knowledge/journals/giveUpAnswer", true, r -> {
            Journal j = ownJournal(s, r);
            j.issuesStatus = 5;
            j.message = "已放弃";
            j.lastUpdateTime = j.endTime = System.currentTimeMillis();
            j.issue.issuesStatus = 0;
            j.issue.message = "等待抢答";
            j.issue.lastUpdateTime = j.endTime;
            return true;
        });
    }

    /** A new question owned by owner (also what tests post for another user). */
    static Issue add(StubServer s, String owner, String notes, double price, String filepath, String picWidth, String picHeight) {
        s.user(owner);
        Issue i = new Issue(String.valueOf(++s.lastId), owner);
        i.notes = notes == null ? "" : notes;
        i.filepath = filepath == null ? "" : filepath;
        i.picWidth = picWidth == null ? "" : picWidth;
        i.picHeight = picHeight == null ? "" : picHeight;
        i.price = price;
        i.message = "等待抢答";
        i.insertTime = i.lastUpdateTime = System.currentTimeMillis();
        i.countdown = ANSWER_WINDOW;
        s.issues.put(i.id, i);
        s.messages.questionPosted(s, i);
        return i;
    }

    static Issue issue(StubServer s, String id) {
        Issue i = id == null ? null : s.issues.get(id);
        if (i == null) throw new StubServer.Fail(FAILURE, "问题不存在");
        return i;
    }

    /** The journal named by journals_id, held by the caller and still being answered. */
    static Journal ownJournal(StubServer s, StubServer.Req r) {
        Journal j = r.p("journals_id") == null ? null : s.journals.get(r.p("journals_id"));
        if (j == null || !j.answerer.equals(r.user)) throw new StubServer.Fail(FAILURE, "答题记录不存在");
        if (j.issuesStatus != 1) throw new StubServer.Fail(FAILURE, "该问题已不在解答中");
        return j;
    }

    /** The issue as IssueParser reads it; issueType is the viewer's relation (its journal's status, 0 none). */
    static JsonObject issueJson(StubServer s, Issue i, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", i.id);
        o.addProperty("id", Integer.parseInt(i.id));
        o.addProperty("insertTime", i.insertTime);
        JsonArray list = new JsonArray();
        for (int k = i.journals.size() - 1; k >= 0; k--) list.add(journalJson(s, i.journals.get(k)));
        o.add("journalsList", list);
        o.addProperty("lastUpdateTime", i.lastUpdateTime);
        o.addProperty("colsedTime", i.colsedTime);
        Journal mine = i.journalOf(viewer);
        o.addProperty("issueType", mine == null ? 0 : mine.issuesStatus);
        o.addProperty("notes", i.notes);
        o.addProperty("filepath", i.filepath);
        o.addProperty("picWidth", i.picWidth);
        o.addProperty("picHeight", i.picHeight);
        o.addProperty("price", i.price);
        o.addProperty("degree", i.degree);
        o.addProperty("issuesStatus", i.issuesStatus);
        o.addProperty("countdown", Math.max(0, i.insertTime + i.countdown - System.currentTimeMillis()));
        o.addProperty("isRead", i.isRead);
        o.addProperty("message", i.message);
        addUser(s, o, i.owner);
        return o;
    }

    /** The journal as IssueParser and the answer record read it, with its conversation as voiceList. */
    static JsonObject journalJson(StubServer s, Journal j) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", j.id);
        o.addProperty("id", Integer.parseInt(j.id));
        o.addProperty("issuesId", j.issue.id);
        o.addProperty("insertTime", j.startTime);
        o.addProperty("lastUpdateTime", j.lastUpdateTime);
        o.addProperty("startTime", j.startTime);
        o.addProperty("endTime", j.endTime);
        o.addProperty("useTime", j.useTime);
        o.addProperty("journalType", 0);
        o.addProperty("category", 0);
        o.addProperty("notes", j.notes);
        o.addProperty("filepath", j.filepath);
        o.addProperty("picWidth", j.picWidth);
        o.addProperty("picHeight", j.picHeight);
        o.addProperty("price", j.issue.price);
        o.addProperty("degree", j.degree);
        o.addProperty("issuesStatus", j.issuesStatus);
        o.addProperty("payStatus", j.payStatus);
        o.addProperty("satisfaction", j.satisfaction);
        o.add("voiceList", s.gson.toJsonTree(j.voiceList));
        o.addProperty("isRead", j.isRead);
        o.addProperty("message", j.message);
        addUser(s, o, j.answerer);
        return o;
    }

    private static void addUser(StubServer s, JsonObject o, String username) {
        User u = s.user(username);
        o.addProperty("username", u.username);
        o.addProperty("nickname", u.nickname);
        o.addProperty("logo", u.logo);
        o.addProperty("userDescription", u.description);
        o.addProperty("school", u.school);
    }
}
