/*
 * Drives the question-reading screen under Robolectric against the stub server. It checks that
 * accepting, rejecting, urging and canceling a question move money between the asker's and
 * answerer's purses and set the question's status. setUp signs the asker in by writing its id and
 * login secret into preferences and then expires the server's sessions. open starts the screen for
 * a question id and waits until the status text is filled. Each test then taps one button and
 * polls until that button hides before it reads the server's state.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadAnswerActivityTest {

    /**
     * The asker is the signed-in user. The answerer exists only on the server, as the author of
     * the answers added there.
     */
    private static final String ASKER = "13700000001", ANSWERER = "13700000002";

    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        CommonUtils.putPrefString(app, UserPrefKeys.userId, ASKER);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, server.user(ASKER).secret);
        server.expireSessions();
    }

    /** The screen as the ask screen opens it, once the question has loaded. */
    private ReadAnswerActivity open(Issue issue) throws Exception {
        // setup() takes the screen through create, start and resume. The question id travels under
        // the extra key the screen reads.
        ReadAnswerActivity activity = Robolectric.buildActivity(ReadAnswerActivity.class,
                new Intent(app, ReadAnswerActivity.class).putExtra("extra_key_issue_id", issue.id)).setup().get();
        // The question loads asynchronously. A non-empty status text is the sign that the reply
        // has been bound to the views.
        TestServer.waitFor(() -> text(activity, R.id.tv_issue_status).length() > 0);
        return activity;
    }

    /**
     * Throws ClassCastException if the id does not name a TextView.
     */
    private static String text(ReadAnswerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingTheAnswerPaysTheAnswererAndSolvesTheQuestion() throws Exception {
        // The price is 2.0, and null means no image. EvaluationTest passes a file URL in that
        // place for photo questions.
        Issue issue = server.addIssue(ASKER, "3+4等于几？", 2.0, null);
        server.addAnswer(issue, ANSWERER, "等于7");
        // The income is read before the screen opens, so the assertion checks only the change. For
        // example, 5.0 before should become 7.0 after acceptance.
        double income = server.user(ANSWERER).purses[1];
        ReadAnswerActivity activity = open(issue);
        assertEquals("3+4等于几？", text(activity, R.id.tv_issue_description));
        assertEquals("等于7", text(activity, R.id.tv_answer_content));
        // The cancel button stays hidden once the question has an answer.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_cancel_issue).getVisibility());
        // Opening the screen makes the server record the question as read. The test waits for that
        // before it taps accept.
        TestServer.waitFor(() -> issue.isRead == 1);

        activity.findViewById(R.id.btn_accept_answer).performClick();
        // A hidden accept button means the accept reply has come back, so the server fields below
        // are final.
        TestServer.waitFor(() -> activity.findViewById(R.id.btn_accept_answer).getVisibility() == View.GONE);

        // A tolerance of 0.001 absorbs floating-point error in the double purse values.
        assertEquals(income + 2.0, server.user(ANSWERER).purses[1], 0.001);
        // 3 is the status this test expects after an accepted answer.
        assertEquals(3, issue.issuesStatus);
        assertEquals("答题成功，已付款", text(activity, R.id.tv_issue_status));
    }

    @Test
    public void rejectingTheAnswerRefundsTheAsker() throws Exception {
        Issue issue = server.addIssue(ASKER, "5+6等于几？", 1.0, null);
        // The answer is wrong for the question, and the asker rejects it.
        server.addAnswer(issue, ANSWERER, "等于12");
        // The asker's purses[0] is read before rejection; the assertion expects the 1.0 price back
        // on top of it.
        double balance = server.user(ASKER).purses[0];
        ReadAnswerActivity activity = open(issue);

        activity.findViewById(R.id.btn_reject_answer).performClick();
        TestServer.waitFor(() -> activity.findViewById(R.id.btn_reject_answer).getVisibility() == View.GONE);

        assertEquals(balance + 1.0, server.user(ASKER).purses[0], 0.001);
        // 2 is the status expected after a rejection.
        assertEquals(2, issue.issuesStatus);
    }

    @Test
    public void anUnansweredQuestionIsMadeUrgentThenCanceledWithARefund() throws Exception {
        // No answer is added, so the screen shows a countdown and no answer section.
        Issue issue = server.addIssue(ASKER, "7+8等于几？", 1.0, null);
        double balance = server.user(ASKER).purses[0];
        ReadAnswerActivity activity = open(issue);
        assertTrue(text(activity, R.id.tv_issue_countdown).startsWith("剩余时间 "));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_answer).getVisibility());

        activity.findViewById(R.id.btn_urgent_issue).performClick();
        // Cancel is tapped only after the server has marked the question urgent, so the two
        // requests do not overlap.
        TestServer.waitFor(() -> issue.urgent);
        activity.findViewById(R.id.btn_cancel_issue).performClick();
        TestServer.waitFor(() -> activity.findViewById(R.id.btn_cancel_issue).getVisibility() == View.GONE);

        // The balance was read before the urgent tap, so the net change over both steps must be
        // +1.0.
        assertEquals(balance + 1.0, server.user(ASKER).purses[0], 0.001);
        assertEquals(4, issue.issuesStatus);
    }
}
