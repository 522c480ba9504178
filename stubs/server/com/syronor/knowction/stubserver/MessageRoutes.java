// Stand-in for the app's backend server (the real one can't be had): the message center, kmessage/*: announcements and activity messages, each list with a version that grows when one is added, and each user's question messages, which the server writes on its own events (a question posted, an answer given); also knowledge/myIssues/updateJournalsRead.
package com.syronor.knowction.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.syronor.knowction.stubserver.StubServer.FAILURE;
import static com.syronor.knowction.stubserver.StubServer.map;

public final class MessageRoutes {
    static final String NEW_QUESTION = "17", ANSWERED = "18";

    /** One question message: type 17 a new question for an answerer, 18 an answer to the user's question. */
    public static final class Message {
        public final String username, targetId, type, title;
        public long date;
        public int isRead;

        Message(String username, String targetId, String type, String title, long date) {
            this.username = username;
            this.targetId = targetId;
            this.type = type;
            this.title = title;
            this.date = date;
        }
    }

    /** Announcements and activity messages, oldest first, with the keys the app stores. */
    final List<Map<String, Object>> announcements = new ArrayList<>(), activities = new ArrayList<>();
    long announceVersion, activityVersion, lastTime;
    /** Every user's question messages, oldest first. */
    final List<Message> messages = new ArrayList<>();

    void register(final StubServer s) {
        s.on("GET", "kmessage/announce/version", true, r -> announceVersion);
        s.on("GET", "kmessage/announce/info", true, r -> announcements);
        s.on("GET", "kmessage/activity/version", true, r -> activityVersion);
        s.on("GET", "kmessage/activity/info", true, r -> activities);
        // the caller's messages, newest first, pages of 10 from 1 (0 is read as 1)
        s.on("GET", "kmessage/queryMessage", true, r -> {
            List<Object> page = new ArrayList<>();
            int skip = (Math.max(1, (int) r.num("pageNo", 1)) - 1) * ReadAnswerRoutes.PAGE_SIZE;
            for (int k = messages.size() - 1; k >= 0 && page.size() < ReadAnswerRoutes.PAGE_SIZE; k--) {
                Message m = messages.get(k);
                if (m.username.equals(r.user) && skip-- <= 0) {
                    page.add(map("targetId", m.targetId, "date", m.date, "isRead", m.isRead, "title", m.title,
                            "type", m.type, "issueInfo", IssueRoutes.issueJson(s, IssueRoutes.issue(s, m.targetId), r.user)));
                }
            }
            return page;
        });
        s.on("PUT", "kmessage/updateRead", true, r -> {
            boolean found = false;
            for (Message m : messages) {
                if (m.username.equals(r.user) && m.targetId.equals(r.p("targetId")) && m.type.equals(r.p("type"))) {
                    m.isRead = 1;
                    found = true;
                }
            }
            if (!found) throw new StubServer.Fail(FAILURE, "消息不存在");
            return true;
        });
        s.on("PUT", "knowledge/myIssues/updateJournalsRead", true, r -> {
            Journal j = r.p("journals_id") == null ? null : s.journals.get(r.p("journals_id"));
            if (j == null) throw new StubServer.Fail(FAILURE, "答题记录不存在");
            if (j.answerer.equals(r.user)) j.isRead = 1;
            return true;
        });
    }

    /** A time later than every one given before, so that newest first is one order. */
    private long now() {
        return lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
    }

    void addAnnouncement(String title, String content, int type) {
        announcements.add(map("title", title, "content", content, "insertTime", now(), "type", type));
        announceVersion++;
    }

    void addActivity(String title, String content, String imageUrl, String detailUrl) {
        activities.add(map("title", title, "content", content, "imageUrl", imageUrl, "detailUrl", detailUrl,
                "messageData", now()));
        activityVersion++;
    }

    /** A new question goes to every answerer but its owner. */
    void questionPosted(StubServer s, Issue i) {
        for (User u : s.users.values()) {
            if (u.level == 1 && !u.username.equals(i.owner)) {
                messages.add(new Message(u.username, i.id, NEW_QUESTION, "新问题", now()));
            }
        }
    }

    /** An answer goes to the question's owner. */
    void answerGiven(Journal j) {
        messages.add(new Message(j.issue.owner, j.issue.id, ANSWERED, "你的问题有了新回答", now()));
    }

    /** The user's question messages, oldest first. */
    List<Message> of(String username) {
        List<Message> mine = new ArrayList<>();
        for (Message m : messages) if (m.username.equals(username)) mine.add(m);
        return mine;
    }
}
