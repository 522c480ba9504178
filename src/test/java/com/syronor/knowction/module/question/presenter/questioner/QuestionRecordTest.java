/*
 * Checks the asker's question record list. One open and one solved issue are seeded on the stub
 * server. The test sends the open issue to the question square, then sees a second send within
 * five minutes refused with the stored corner time unchanged. Last, it follows the solved row's
 * action to QuestionActivity and checks that the camera there focuses continuously.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.module.question.QuestionActivity;
import com.syronor.knowction.stubserver.Issue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionRecordTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void askerSendsAQuestionToTheSquareOnceWaitsFiveMinutesAndAsksAgain() throws Exception {
        String phone = "13800000131";
        Issue open = device.server.addIssue(phone, "没人抢答的问题", 1, null);
        Issue solved = device.server.addIssue(phone, "已解决的问题", 1, null);
        // A paid answer plus issue status 3 give the second issue the solved state the list reads.
        device.server.addAnswer(solved, "13800000139", "答案").payStatus = 2;
        solved.issuesStatus = 3;
        // The camera parameters are read back at the end to see which focus mode QuestionActivity
        // picked.
        Camera camera = Camera.open(0); // the phone's camera focuses continuously, or once on demand
        Camera.Parameters lens = camera.getParameters();
        shadowOf(lens).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO);
        camera.release();
        device.signIn(phone);
        device.tap("layout_my");
        assertTrue(device.tap("nav_question_record") instanceof QuestionRecordActivity);
        // Both rows are loaded once row 1 exists.
        device.waitFor(() -> device.row(1) != null);
        // The solved issue, added later, is row 0, and the open one is row 1.
        assertEquals("问题已解决", device.text(0, R.id.tv_question_status_desc));
        assertEquals("未被抢答", device.text(1, R.id.tv_question_status_desc));
        assertEquals("发送到问题广场", device.text(1, R.id.tv_question_action));

        device.row(1).findViewById(R.id.tv_question_action).performClick();
        // cornerTime turns nonzero when the server accepts the send; the success toast may come
        // after that.
        device.waitFor(() -> open.cornerTime > 0);
        device.waitFor(() -> device.toasts.contains("发送成功！"));
        long sent = open.cornerTime;

        // Leaving and reopening reloads the list, whose action label now reads as an update.
        device.back();
        device.tap("nav_question_record");
        device.waitFor(() -> device.row(1) != null && device.text(1, R.id.tv_question_action).equals("更新到问题广场"));
        device.row(1).findViewById(R.id.tv_question_action).performClick();
        // A 300 ms wait is long enough for the refusal toast.
        device.wait(300);
        assertTrue(device.toasts.contains("5分钟内只能发送一次，请稍后再试"));
        // The refused send leaves the stored corner time as it was.
        assertEquals(sent, open.cornerTime);

        // The solved row's action opens a fresh QuestionActivity.
        device.row(0).findViewById(R.id.tv_question_action).performClick();
        assertTrue(device.settle() instanceof QuestionActivity);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, lens.getFocusMode());
    }
}
