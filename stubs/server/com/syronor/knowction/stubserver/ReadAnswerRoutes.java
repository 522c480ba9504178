// Stand-in for the app's backend server (the real one can't be had): the asker's side of a question: accept or reject the answer, cancel, urgent, read mark, the asker's records.
package com.syronor.knowction.stubserver;

import com.google.gson.JsonArray;

import static com.syronor.knowction.stubserver.StubServer.FAILURE;
import static com.syronor.knowction.stubserver.StubServer.map;

final class ReadAnswerRoutes {
    static final int PAGE_SIZE = 10;

    static void register(final StubServer s) {
        // is_correct 1 pays the price into the answerer's income, 0 refunds the asker; either closes the question
        s.on("POST", "knowledge/issues/configAnswer", true, r -> {
            Issue i = ownIssue(s, r);
            Journal j = r.p("journals_id") == null ? null : s.journals.get(r.p("journals_id"));
            if (j == null || j.issue != i || i.issuesStatus != 1 || j.issuesStatus != 2) throw new StubServer.Fail(FAILURE, "该解答不能确认");
            if (r.num("is_correct", 0) == 1) {
                AccountRoutes.move(s.user(j.answerer), AccountRoutes.INCOME, i.price, "答题收入");
                i.issuesStatus = 3;
                i.message = "答题成功，已付款";
                j.payStatus = 2;
                j.message = "已采纳，已付款";
            } else {
                AccountRoutes.move(s.user(i.owner), i.payway, i.price, "答题失败退款");
                i.issuesStatus = 2;
                i.message = "答题失败，已退款";
                j.message = "未被采纳";
            }
            i.colsedTime = i.lastUpdateTime = j.lastUpdateTime = System.currentTimeMillis();
            j.isRead = 0;
            return map("issues", IssueRoutes.issueJson(s, i, r.user));
        });
        s.on("POST", "knowledge/issues/cancelIssues", true, r -> {
            Issue i = ownIssue(s, r);
            if (i.issuesStatus != 0) throw new StubServer.Fail(FAILURE, "问题已被抢答，不能取消");
            AccountRoutes.move(s.user(i.owner), i.payway, i.price, "取消问题退款");
            i.issuesStatus = 4;
            i.message = "已取消，已退款";
            i.colsedTime = i.lastUpdateTime = System.currentTimeMillis();
            return true;
        });
        s.on("PUT", "knowledge/myIssues/urgentIssues", true, r -> {
            Issue i = ownIssue(s, r);
            if (i.issuesStatus != 0) throw new StubServer.Fail(FAILURE, "问题已被抢答，无需加急");
            i.urgent = true;
            i.lastUpdateTime = System.currentTimeMillis();
            return true;
        });
        s.on("PUT", "knowledge/myIssues/updateIssuesRead", true, r -> {
            Issue i = IssueRoutes.issue(s, r.p("issues_id"));
            if (i.owner.equals(r.user)) i.isRead = 1;
            return true;
        });
        // the asker's records (JournalApi.getMyJournal): own questions, newest first, pages of 10 from 0
        s.on("POST", "knowledge/journals/getMyJournals", true, r -> {
            if (s.user(r.user).level != 0) return RecordRoutes.answerRecords(s, r); // answerers get their journals
            JsonArray page = new JsonArray();
            int skip = (int) r.num("page", 0) * PAGE_SIZE;
            Issue[] all = s.issues.values().toArray(new Issue[0]);
            for (int k = all.length - 1; k >= 0 && page.size() < PAGE_SIZE; k--) {
                if (all[k].owner.equals(r.user) && skip-- <= 0) page.add(IssueRoutes.issueJson(s, all[k], r.user));
            }
            return map("issues", page);
        });
    }

    /** An answer to i by answerer, as journals/firstAnswer and journals/answer leave it (for tests). */
    static Journal answer(StubServer s, Issue i, String answerer, String notes) {
        s.user(answerer);
        Journal j = new Journal(String.valueOf(++s.lastId), i, answerer);
        j.notes = notes;
        j.degree = "3";
        j.issuesStatus = 2;
        j.message = "已回答";
        j.startTime = j.endTime = j.lastUpdateTime = System.currentTimeMillis();
        i.journals.add(j);
        s.journals.put(j.id, j);
        i.issuesStatus = 1;
        i.isRead = 0;
        i.message = "已回答，请查看";
        return j;
    }

    /** The issue named by issues_id, owned by the caller. */
    private static Issue ownIssue(StubServer s, StubServer.Req r) {
        Issue i = IssueRoutes.issue(s, r.p("issues_id"));
        if (!i.owner.equals(r.user)) throw new StubServer.Fail(FAILURE, "不是你的问题");
        return i;
    }
}
