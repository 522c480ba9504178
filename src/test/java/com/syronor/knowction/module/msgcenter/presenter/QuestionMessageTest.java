package com.syronor.knowction.module.msgcenter.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils2;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.module.msgcenter.model.NewQuestionInfo;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.StubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestionMessageTest {

    private static final String ASKER = "13700000031", ANSWERER = "13700000032";

    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        LitePal.initialize(app);
        server.user(ANSWERER).level = 1;
        CommonUtils2.putPrefString(app, UserPrefKeys.userId, ANSWERER);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, server.user(ANSWERER).secret);
    }

    private static int isRead(String targetId) {
        return DataSupport.where("targetId = ?", targetId).find(NewQuestionInfo.class).get(0).getIsRead();
    }

    @Test
    public void tappingANewQuestionMarksOnlyItReadAndOpensTheAnswerScreen() throws Exception {
        Issue first = server.addIssue(ASKER, "1+2等于几？", 1.0, null);
        Issue second = server.addIssue(ASKER, "2+3等于几？", 2.0, null);

        QuestionMessageActivity activity = Robolectric.buildActivity(QuestionMessageActivity.class,
                new Intent(app, QuestionMessageActivity.class)).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.pull_to_refresh_recyclerview)).getChildAt(0);
        TestServer.waitFor(() -> list.getChildCount() >= 2);
        View newest = list.getChildAt(0);
        assertEquals("新问题  2.0元赏金", ((TextView) newest.findViewById(R.id.tv_message_title)).getText().toString());
        assertEquals("2+3等于几？", ((TextView) newest.findViewById(R.id.tv_message_content)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.iv_new_message_mark).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_new_message_mark).getVisibility());

        newest.performClick();
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnswerQuestionActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals(second.id, answer.getStringExtra("question_issue_id"));
        assertEquals(View.GONE, newest.findViewById(R.id.iv_new_message_mark).getVisibility());
        TestServer.waitFor(() -> isRead(second.id) == 1);

        List<com.syronor.knowction.stubserver.MessageRoutes.Message> onServer = server.messages(ANSWERER);
        assertEquals(1, onServer.get(1).isRead);
        assertEquals(0, onServer.get(0).isRead);
        assertEquals(0, isRead(first.id));
    }
}
