/*
 * Signs in as an answerer who has two new-question messages on the server and opens the question
 * message list from layout_my. It checks row text, new marks and the date of an older message,
 * then that tapping the newest row clears only its mark, opens the answer screen for that issue
 * and sets the read flag for that message alone, on the server and in the local NewQuestionInfo
 * table.
 */
package com.syronor.knowction.module.msgcenter.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.module.msgcenter.model.NewQuestionInfo;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.MessageRoutes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionMessageTest {

    private static final String ASKER = "13700000031", ANSWERER = "13700000032";

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Reads the flag of the local row whose targetId is that issue id; get(0) fails the test if no
     * row is stored yet.
     */
    private static int isRead(String targetId) {
        return DataSupport.where("targetId = ?", targetId).find(NewQuestionInfo.class).get(0).getIsRead();
    }

    @Test
    public void tappingANewQuestionMarksOnlyItReadAndOpensTheAnswerScreen() throws Exception {
        device.server.user(ANSWERER).level = 1;
        Issue first = device.server.addIssue(ASKER, "1+2等于几？", 1.0, null);
        Issue second = device.server.addIssue(ASKER, "2+3等于几？", 2.0, null);
        // Index 0 is the message for the first issue and index 1 that for the second, as the
        // checks at the end rely on.
        MessageRoutes.Message old = device.server.messages(ANSWERER).get(0);
        old.date -= 5 * 86400000L;   // five days ago: its date, not "前天"
        device.signIn(ANSWERER);
        device.tap("layout_my");
        assertTrue(device.tap("nav_question_msg") instanceof QuestionMessageActivity);

        RecyclerView list = (RecyclerView) ((ViewGroup) device.find("pull_to_refresh_recyclerview")).getChildAt(0);
        device.waitFor(() -> list.getChildCount() >= 2);
        View newest = list.getChildAt(0);
        // The newest row is the second issue, with its 2.0 reward in the title.
        assertEquals("新问题  2.0元赏金", ((TextView) newest.findViewById(R.id.tv_message_title)).getText().toString());
        assertEquals("2+3等于几？", ((TextView) newest.findViewById(R.id.tv_message_content)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.iv_new_message_mark).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_new_message_mark).getVisibility());
        // The older message shows month, day and time, computed here with the same pattern from
        // its shifted date.
        assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(old.date)),
                ((TextView) list.getChildAt(1).findViewById(R.id.tv_message_data)).getText().toString());

        newest.performClick();
        // The mark is cleared as soon as the row is clicked, before the answer screen appears.
        assertEquals(View.GONE, newest.findViewById(R.id.iv_new_message_mark).getVisibility());
        assertTrue(device.settle() instanceof AnswerQuestionActivity);
        assertEquals(second.id, device.top().getIntent().getStringExtra("question_issue_id"));
        // Polled, as the local flag need not be set when the click returns.
        device.waitFor(() -> isRead(second.id) == 1);

        List<MessageRoutes.Message> onServer = device.server.messages(ANSWERER);
        assertEquals(1, onServer.get(1).isRead);
        assertEquals(0, onServer.get(0).isRead);
        assertEquals(0, isRead(first.id));
    }
}
