/*
 * Checks the three push types that JPushReceiver handles for a signed-in answerer. Type 17 brings
 * a new question to the top of the list, including one whose isRead is blank. Type 18 posts a
 * notification whose tap opens the answer reader for that issue. Type 15 forces a logout dialog on
 * the main screen, and confirming it signs the user back in. Each push body wraps the server's own
 * JSON for the issue.
 */
package com.syronor.knowction.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.jpush.core.JPushReceiver;
import com.syronor.knowction.module.home.MainV2Activity;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.syronor.knowction.stubserver.Issue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String PHONE = "13800000041";

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * An unbound first row reads as an empty string, so the waiting loops keep polling instead of
     * failing.
     */
    private String firstRow() {
        RecyclerView list = (RecyclerView) device.top().findViewById(R.id.rv_content);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.tv_issue_content)).getText().toString();
    }

    /**
     * Builds the body from the server's JSON for the issue as this user sees it.
     */
    private String body(Issue issue) {
        return "{\"issues\":" + device.server.issueJson(issue.id, PHONE) + "}";
    }

    @Test
    public void newQuestionAnsweredAndForcedLogoutPushesReachTheAnswerersScreens() throws Exception {
        // Level 1 puts the user on the answerer's screens before signing in.
        device.server.user(PHONE).level = 1;
        device.signIn(PHONE);

        Issue fresh = device.server.addIssue("13800000048", "推送来的新问题", 1, null);
        device.push(JPushReceiver.class, "17", body(fresh));
        device.waitFor(() -> firstRow().equals("推送来的新问题"));
        assertTrue(device.find("tv_new_question_tips").isShown());
        Issue blank = device.server.addIssue("13800000048", "已读为空的新问题", 1, null);
        // Turns the isRead value into an empty string, to check that such a push is still listed.
        device.push(JPushReceiver.class, "17", body(blank).replace("\"isRead\":1", "\"isRead\":\"\""));
        device.waitFor(() -> firstRow().equals("已读为空的新问题"));

        Issue mine = device.server.addIssue(PHONE, "我的问题", 1, null);
        device.server.addAnswer(mine, "13800000049", "答案");
        device.push(JPushReceiver.class, "18", body(mine));
        // Taps the posted notification; the screen it opens must carry the pushed issue's id.
        assertTrue(device.openPush() instanceof ReadAnswerActivity);
        assertEquals(mine.id, device.top().getIntent().getStringExtra("extra_key_issue_id"));
        device.waitFor(() -> device.screen().contains("答案"));
        device.back();

        device.push(JPushReceiver.class, "15", "{}");
        device.waitFor(() -> device.dialog() != null);
        assertTrue(device.screen().contains("您的账号已在其他设备登录，您已被迫下线"));
        // The forced logout marks the un_login_state flag before the user has done anything.
        assertTrue(PrefUtils.getBoolean(device.app, "un_login_state", false));
        assertTrue(device.top() instanceof MainV2Activity);
        device.tap("btn_confirm");
        // Confirming the dialog clears the flag and sets login_state again, so the user is signed
        // back in.
        device.waitFor(() -> !PrefUtils.getBoolean(device.app, "un_login_state", true));
        assertTrue(PrefUtils.getBoolean(device.app, "login_state", false));
        assertEquals(null, device.dialog());
    }
}
