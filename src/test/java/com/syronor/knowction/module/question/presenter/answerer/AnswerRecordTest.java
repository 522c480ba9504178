/*
 * Checks the answerer's record list. Two answers are seeded on the stub server, one paid and one
 * not. The test opens the list from the "my" tab, reads each row's price, state, asker and publish
 * time, then taps a row and expects its chat screen. Device runs the screens and is closed after
 * every test.
 */
package com.syronor.knowction.module.question.presenter.answerer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.Journal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswerRecordTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void answererSeesPriceTimeAndStateOfEachAnswerAndOpensItsChat() throws Exception {
        String phone = "13800000231", asker = "13800000238";
        device.server.user(phone).level = 1;
        device.server.user(asker).nickname = "小明";
        // The first answer's payStatus of 2 makes its row read as paid; the second answer keeps
        // the default and reads as unfinished.
        Journal paid = device.server.addAnswer(device.server.addIssue(asker, "第一题", 1, null), phone, "答案一");
        paid.payStatus = 2;
        Issue second = device.server.addIssue(asker, "第二题", 2, null);
        Journal waiting = device.server.addAnswer(second, phone, "答案二");
        device.signIn(phone);
        device.tap("layout_my");
        assertTrue(device.tap("nav_answer_record") instanceof AnswerRecordActivity);
        // Rows load asynchronously; once row 1 exists, both answers are listed.
        device.waitFor(() -> device.row(1) != null);

        // The second issue, added later, shows as row 0, so the newer answer is listed first.
        assertEquals("赏金2.0元", device.text(0, R.id.tv_issue_cost_fee));
        assertEquals("未完成", device.text(0, R.id.tv_issue_progress_status));
        assertEquals("提问者：小明", device.text(0, R.id.tv_issue_resolver));
        // The time is the journal's start time, formatted month-day hour:minute with the same
        // helper the screen uses.
        assertEquals(CommonUtils.formatTime("MM-dd HH:mm", waiting.startTime), device.text(0, R.id.tv_issue_publish_time));
        assertEquals("赏金1.0元", device.text(1, R.id.tv_issue_cost_fee));
        assertEquals("已支付", device.text(1, R.id.tv_issue_progress_status));

        // Tapping the unfinished answer opens EditExtraAnswerActivity, which then loads the issue
        // description from the server.
        device.row(0).performClick();
        assertTrue(device.settle() instanceof EditExtraAnswerActivity);
        device.waitFor(() -> ((TextView) device.find("tv_question_description")).getText().toString().equals("第二题"));
    }
}
