// Stand-in for the app's backend server (the real one can't be had): the follow-up conversation on an answer, knowledge/issues/detailAnswer.
package com.syronor.knowction.stubserver;

import java.util.Map;

import static com.syronor.knowction.stubserver.StubServer.FAILURE;
import static com.syronor.knowction.stubserver.StubServer.map;

final class ChatRoutes {

    static void register(final StubServer s) {
        // type: the asker sends 1 voice, 3 text, 4 picture; the answerer 2, 5, 6. The message is kept
        // on the journal in the keys of a chat push (voiceList); this stand-in has no push channel.
        s.on("POST", "knowledge/issues/detailAnswer", true, r -> {
            Issue i = IssueRoutes.issue(s, r.p("issues_id"));
            Journal j = r.p("journals_id") == null ? (i.journals.isEmpty() ? null : i.journals.get(i.journals.size() - 1))
                    : s.journals.get(r.p("journals_id"));
            if (j == null || j.issue != i) throw new StubServer.Fail(FAILURE, "答题记录不存在");
            if (!r.user.equals(i.owner) && !r.user.equals(j.answerer)) throw new StubServer.Fail(FAILURE, "无权参与该问题的对话");
            if (j.issuesStatus == 5) throw new StubServer.Fail(FAILURE, "该回答已放弃");
            int type = (int) r.num("type", 0);
            if (type < 1 || type > 6) throw new StubServer.Fail(FAILURE, "消息类型错误");
            if (r.p("notes") == null && r.p("filepath") == null) throw new StubServer.Fail(FAILURE, "请输入内容");
            User u = s.user(r.user);
            Map<String, Object> msg = map("issuesId", i.id, "journalsId", j.id,
                    "notes", r.params.getOrDefault("notes", ""), "filePath", r.params.getOrDefault("filepath", ""),
                    "picWidth", r.params.getOrDefault("picWidth", ""), "picHeight", r.params.getOrDefault("picHeight", ""),
                    "recordTime", String.valueOf(System.currentTimeMillis()), "voiceType", String.valueOf(type),
                    "voiceLength", r.params.getOrDefault("length", ""), "username", u.username, "nickname", u.nickname,
                    "logo", u.logo, "userDescription", u.description);
            j.voiceList.add(msg);
            j.lastUpdateTime = System.currentTimeMillis();
            return msg;
        });
    }
}
