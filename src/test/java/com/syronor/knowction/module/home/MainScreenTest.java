/*
 * Covers the main screen for both account kinds against the stub server. A student sees their own
 * questions ten per page, loads more by scrolling, and refreshes from the home tab. The student
 * also sees the red dot for an answer, the purse on the profile tab, the camera tab behind a
 * permission, and the two-back exit. An answerer of level 1 sees the question square instead,
 * where a date older than a few days is shown in full and a tap opens the question for answering.
 * The list and rowText helpers rely on rows already being bound.
 */
package com.syronor.knowction.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.module.question.QuestionMainActivity;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.syronor.knowction.stubserver.Issue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private RecyclerView list() {
        return (RecyclerView) device.find("rv_content");
    }

    private String rowText(int n) {
        // Fails on a row that is not bound yet, so callers wait until the adapter has filled
        // first.
        return ((TextView) list().findViewHolderForAdapterPosition(n).itemView.findViewById(com.syronor.knowction.R.id.tv_issue_content)).getText().toString();
    }

    @Test
    public void studentSeesOwnQuestionsPagedAndRefreshedTheRedDotTheProfileAndExitsWithTwoBacks() throws Exception {
        String phone = "13800000031";
        // Sets the first purse value, which the profile tab must show as 12.5元.
        device.server.user(phone).purses[0] = 12.5;
        for (int i = 1; i <= 12; i++) {
            Issue issue = device.server.addIssue(phone, "问题" + i, 1, null);
            // Only the newest question gets an answer, so it triggers the unread dot and opens the
            // answer reader.
            if (i == 12) {
                device.server.addAnswer(issue, "13800000039", "答案");
            }
        }
        device.signIn(phone);
        // The first page holds ten questions, newest first, so row 0 is 问题12.
        device.waitFor(() -> list().getAdapter().getItemCount() == 10);
        assertEquals("我的问题", ((TextView) device.find("tv_title")).getText().toString());
        assertEquals("问题12", rowText(0));
        device.waitFor(() -> device.find("tv_unread_msg_tip").isShown());

        // Scrolling to the end loads the second page, which holds the remaining two.
        list().scrollBy(0, 100000);
        device.waitFor(() -> list().getAdapter().getItemCount() == 12);

        device.server.addIssue(phone, "新问题", 2, null);
        // Tapping the home tab reloads from the first page, so the count returns to ten with the
        // new question on top.
        device.tap("layout_home");
        device.waitFor(() -> list().getAdapter().getItemCount() == 10 && rowText(0).equals("新问题"));

        // Row 1 is now 问题12, the answered question, so tapping it opens the answer reader.
        assertTrue(device.item("rv_content", 1) instanceof ReadAnswerActivity);
        device.back();

        device.tap("layout_my");
        device.waitFor(() -> ((TextView) device.find("tv_recharged_account")).getText().toString().equals("12.5元"));
        assertFalse(device.screen().contains("rv_content"));

        device.tap("layout_camera");
        // The camera tab asks for a permission first; granting it opens the question screen.
        assertTrue(device.answerPermission(true) instanceof QuestionMainActivity);
        device.back();

        // The first back on the main screen shows the exit toast; the second closes it, leaving no
        // screen to return.
        device.back();
        assertTrue(device.toasts.contains("再按一次退出程序"));
        assertNull(device.back());
    }

    @Test
    public void answererSquareOpensSomeoneElsesQuestionForAnswering() throws Exception {
        String phone = "13800000032";
        // Level 1 gives the answerer's square, which is titled 问题广场.
        device.server.user(phone).level = 1;
        Issue issue = device.server.addIssue("13800000038", "广场上的问题", 1, null);
        issue.insertTime -= 5 * 86400000L;   // asked five days ago: its date, not "前天"
        device.signIn(phone);
        assertEquals("问题广场", ((TextView) device.find("tv_title")).getText().toString());
        device.waitFor(() -> list().getAdapter().getItemCount() > 0 && rowText(0).equals("广场上的问题"));
        // The expected text is formatted in the JVM's default zone and locale, the same ones the
        // app formats with.
        assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(issue.insertTime)),
                ((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(com.syronor.knowction.R.id.tv_issue_time)).getText().toString());

        assertTrue(device.item("rv_content", 0) instanceof AnswerQuestionActivity);
    }
}
