/*
 * Drives the legacy MainActivity, which is reached only by tapping the notification of a
 * new-question push sent through MyReceiver. The helper signs in an answerer, adds a question and
 * pushes it, and it must run first because it sets the phone field that body reads. The tests
 * cover the notice that opens the answer screen and the card deck that grabs, refuses, swipes and
 * pages. They also cover the drawer entries, the message list that a status push opens, and the
 * forced-logout dialog.
 */
package com.syronor.knowction.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.msgpush.MyReceiver;
import com.syronor.knowction.stubserver.Issue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ASKER = "13800000078";

    /** The user signed in; each test has its own, as the server keeps each phone's last SMS code. */
    private String phone;

    /**
     * Each test gets its own Device, closed after the test.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Reads the phone field, so it is valid only after openMainScreenByNewQuestionPush has set it.
     */
    private String body(Issue issue) {
        return "{\"issues\":" + device.server.issueJson(issue.id, phone) + "}";
    }

    private String text(String idName) {
        return ((TextView) device.find(idName)).getText().toString();
    }

    /** The answerer signs in, a new question is pushed and its notification tapped: the legacy main screen's way in. */
    private Issue openMainScreenByNewQuestionPush(String phone) throws Exception {
        // Kept for body and for questions that this user asks later.
        this.phone = phone;
        device.server.user(phone).level = 1;
        device.signIn(phone);
        Issue issue = device.server.addIssue(ASKER, "推送来的新问题", 1, null);
        device.push(MyReceiver.class, "17", body(issue));
        // Opening the push's notification is what lands on MainActivity.
        assertTrue(device.openPush() instanceof MainActivity);
        return issue;
    }

    @Test
    public void newQuestionPushOpensTheNoticeWhoseTapOpensTheAnswerScreen() throws Exception {
        Issue issue = openMainScreenByNewQuestionPush("13800000071");
        assertEquals("有新的问题可以回答", text("tv_main_page_notice_content"));
        assertEquals("1", text("home_page_msg_count_label"));
        assertTrue(device.tap("notice_question_layout") instanceof AnswerQuestionActivity);
        assertEquals(issue.id, device.top().getIntent().getStringExtra("question_issue_id"));
    }

    private RecyclerView deck() {
        return (RecyclerView) device.find("rv_problems_card");
    }

    /**
     * The last child is drawn over the others, so it is the card on top of the deck.
     */
    private String topCard() {
        RecyclerView deck = deck();
        return ((TextView) deck.getChildAt(deck.getChildCount() - 1).findViewById(com.syronor.knowction.R.id.tv_issue_description)).getText().toString();
    }

    @Test
    public void deckGrabsOrSwipesOpenQuestionsRefusesTakenOnesAndLoadsTheNextPageWhenEmpty() throws Exception {
        // Added first, so it is the oldest of this test's questions.
        Issue oldest = device.server.addIssue(ASKER, "第一页之外", 1, null);
        // Relies on numeric, sequential issue ids: every earlier id still on the server gets
        // status 4.
        for (int id = 1; id < Integer.parseInt(oldest.id); id++) {
            // earlier tests' questions leave the square
            Issue other = device.server.issue(String.valueOf(id));
            if (other != null) {
                other.issuesStatus = 4;
            }
        }
        // Status 1 makes the server treat this question as already taken.
        device.server.addIssue(ASKER, "已被抢的问题", 1, null).issuesStatus = 1;
        // The only question added with 2, and its card shows the urgent label.
        Issue open = device.server.addIssue(ASKER, "可以抢答的问题", 2, null);
        for (int i = 0; i < 7; i++) {
            device.server.addIssue(ASKER, "问题" + i, 1, null);
        }
        openMainScreenByNewQuestionPush("13800000072");
        // Ten cards: the pushed question, the seven numbered ones, the open one and the taken one.
        // The oldest falls on the next page.
        device.waitFor(() -> deck().getAdapter().getItemCount() == 10);
        assertEquals("已被抢的问题", topCard());

        // Grabbing the taken card gives the refusal toast and drops that card, which uncovers the
        // open one.
        device.tap("btn_to_grab_issue");
        assertTrue(device.toasts.contains("该问题已被抢答"));
        assertEquals("可以抢答的问题", topCard());
        assertTrue(device.find("tv_urgent_label").isShown());

        device.swipe("rv_problems_card", "right");
        assertTrue(device.top() instanceof AnswerQuestionActivity);
        assertEquals(open.id, device.top().getIntent().getStringExtra("question_issue_id"));
        device.back();

        // Eight left swipes clear the cards that remain (the seven numbered and the pushed one),
        // and the empty deck loads the page that holds the oldest question.
        for (int i = 0; i < 8; i++) {
            device.swipe("rv_problems_card", "left");
        }
        assertTrue(device.top() instanceof MainActivity);
        device.waitFor(() -> deck().getAdapter().getItemCount() == 1);
        assertEquals("第一页之外", topCard());
    }

    /** The menu button slides the drawer in, over the frames the screen draws meanwhile. */
    private void openDrawer() throws Exception {
        // Drawing the decor view frame after frame, with a wait in between, lets the slide-in
        // animation advance until the drawer's entries can be tapped.
        device.tap("home_page_nav_btn");
        View screen = device.top().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            screen.draw(canvas);
            device.wait(20);
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndTheFirstAnswerPushListsTheMessages() throws Exception {
        openMainScreenByNewQuestionPush("13800000073");
        // Pairs each drawer entry's id name with the simple class name of the screen that it must
        // open.
        String[][] entries = {{"nav_question_record", "QuestionRecordActivity"}, {"nav_my_purse", "MyPurseActivity"},
                {"nav_system_msg", "MessageCenterActivity"}, {"nav_setting", "SettingActivity"},
                {"nav_client_service", "ClientServiceActivity"}, {"enter_user_center", "EditUserInfoActivity"}};
        for (String[] entry : entries) {
            // The drawer is opened again before each entry, since coming back leaves it shut.
            openDrawer();
            assertEquals(entry[1], device.tap(entry[0]).getClass().getSimpleName());
            device.back();
        }
        assertEquals("QuestionMessageActivity", device.tap("home_page_msg_btn").getClass().getSimpleName());
        device.back();

        Issue mine = device.server.addIssue(phone, "我的问题", 1, null);
        mine.issuesStatus = 1;
        // A status push for the user's own question, sent without a receiver class.
        device.push("22", body(mine));
        device.tap("tv_notice_question_status");
        device.waitFor(() -> ((RecyclerView) device.find("rv_issue_state_list")).getChildCount() == 1);
        View row = ((RecyclerView) device.find("rv_issue_state_list")).getChildAt(0);
        // The row lists the question from the opening push with its status text.
        assertEquals("推送来的新问题", ((TextView) row.findViewById(com.syronor.knowction.R.id.tv_issue_des)).getText().toString());
        assertEquals("问题状态：问题新建!", ((TextView) row.findViewById(com.syronor.knowction.R.id.tv_issue_state_des)).getText().toString());
    }

    @Test
    public void forcedLogoutPushShowsTheLogoutDialogOnTheMainScreen() throws Exception {
        openMainScreenByNewQuestionPush("13800000074");
        device.push(MyReceiver.class, "15", "{}");
        device.waitFor(() -> device.dialog() != null);
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(device.screen().contains("您的账号已在其他设备登录，您已被迫下线"));
        // The default is true, so false proves that login_state was cleared.
        assertFalse(PrefUtils.getBoolean(device.app, "login_state", true));
    }
}
