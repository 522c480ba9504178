/*
 * Checks the three tabs of the my-questions screen against issues the server holds in different
 * states: issuesStatus 2 appears under closed, 4 under canceled and the rest under on doing. One
 * test accepts an answer and sees the question move to closed; the other checks paging by ten and
 * that switching tabs brings each list back to its first page. list and content read the one
 * RecyclerView on the top screen.
 */
package com.syronor.knowction.module.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.syronor.knowction.module.userInfoNew.evaluation.EvaluationUserActivity;
import com.syronor.knowction.stubserver.Issue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyQuestionTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private RecyclerView list() {
        return (RecyclerView) device.find("rv_question_records");
    }

    private String content(int n) {
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(n);
        // A row not laid out yet gives an empty string instead of failing, so waitFor conditions
        // can call this while the list is still filling.
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.tv_issue_content)).getText().toString();
    }

    @Test
    public void theThreeStateTabsLoadAndAnAcceptedQuestionMovesToClosed() throws Exception {
        String phone = "13800000331";
        Issue closed = device.server.addIssue(phone, "已关闭的问题", 1, null);
        closed.issuesStatus = 2;
        // The closed row then shows this time as month, day and time, checked below.
        closed.lastUpdateTime = System.currentTimeMillis() - 5 * 24 * 3600 * 1000L; // closed five days ago
        device.server.addIssue(phone, "已取消的问题", 1, null).issuesStatus = 4;
        device.server.addIssue(phone, "等待抢答的问题", 1, null);
        Issue answered = device.server.addIssue(phone, "有解答的问题", 1, null);
        device.server.addAnswer(answered, "13800000339", "解答");
        device.signIn(phone);
        device.tap("layout_my");
        assertTrue(device.tap("nav_my_question") instanceof MyQuestionActivity);
        // The on-doing tab opens first, holding the waiting and the answered question, the
        // answered one first.
        device.waitFor(() -> device.find("rv_question_records").isShown() && list().getAdapter().getItemCount() == 2);
        assertEquals("有解答的问题", content(0));

        device.tap("tab_question_closed");
        device.waitFor(() -> list().getAdapter().getItemCount() == 1 && content(0).equals("已关闭的问题"));
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(0);
        assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(closed.lastUpdateTime)),
                ((TextView) row.itemView.findViewById(R.id.tv_issue_time)).getText().toString());
        device.tap("tab_question_canceled");
        device.waitFor(() -> list().getAdapter().getItemCount() == 1 && content(0).equals("已取消的问题"));

        device.tap("tab_question_on_doing");
        // Opens row 0, the answered question, on the answer screen.
        assertTrue(device.item("rv_question_records", 0) instanceof ReadAnswerActivity);
        device.waitFor(() -> device.find("btn_accept_answer").isShown());
        device.tap("btn_accept_answer");
        // The rating screen is ready once its satisfactory button shows text.
        device.waitFor(() -> device.top() instanceof EvaluationUserActivity && device.find("btn_evaluate_satisfactory").isShown()
                && ((TextView) device.find("btn_evaluate_satisfactory")).getText().length() > 0);
        device.back();
        device.back();
        // Back on the list, the accepted question has left the on-doing tab.
        device.waitFor(() -> list().getAdapter().getItemCount() == 1 && content(0).equals("等待抢答的问题"));

        device.tap("tab_question_closed");
        // Closed now holds two, the question just accepted first.
        device.waitFor(() -> list().getAdapter().getItemCount() == 2 && content(0).equals("有解答的问题"));
    }

    @Test
    public void eachTabShowsItsOwnQuestionsAndComesBackOnItsFirstPage() throws Exception {
        String phone = "13800000332";
        // Twelve open questions, 问题12 the newest, span two pages of ten.
        for (int n = 1; n <= 12; n++) {
            device.server.addIssue(phone, "问题" + n, 1, null);
        }
        device.server.addIssue(phone, "已关闭的问题", 1, null).issuesStatus = 2;
        device.signIn(phone);
        device.tap("layout_my");
        // If the late open-question page were drawn into the list, the check below would see more
        // than the one closed row.
        synchronized (device.server) { // the open questions are still on their way when the closed tab is tapped
            device.tap("nav_my_question");
            device.tap("tab_question_closed");
        }
        device.waitFor(() -> list().getAdapter().getItemCount() == 1 && content(0).equals("已关闭的问题"));

        device.tap("tab_question_on_doing");
        // First page: ten rows, newest first; the swipe up loads the last two.
        device.waitFor(() -> list().getAdapter().getItemCount() == 10 && content(0).equals("问题12"));
        device.swipe("rv_question_records", "up");
        device.waitFor(() -> list().getAdapter().getItemCount() == 12);
        device.tap("tab_question_closed");
        device.waitFor(() -> list().getAdapter().getItemCount() == 1);
        device.tap("tab_question_on_doing");
        // Coming back to on doing shows the first page of 10 again at once, not the 12 loaded
        // before.
        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals("问题12", content(0));
        device.swipe("rv_question_records", "up");
        // A further swipe fetches page two again, so paging restarted with the tab.
        device.waitFor(() -> list().getAdapter().getItemCount() == 12);
    }
}
