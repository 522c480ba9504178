/*
 * Covers evaluations end to end through Device and the stub server's evaluation list. In the first
 * test, the asker accepts an answer and lands on the evaluation screen. There the asker shares to
 * WeChat (the SDK request is captured in Device.Wechat), is refused without a tag, and then
 * submits two tags; both users then find the entry in "my evaluations". The second test checks
 * that users without a nickname show as "TA", and that cards recycled while scrolling show either
 * their question text or their image. list and firstTitle read page n of the "my evaluations"
 * pager through its fragments, returning null until that page has a row to read.
 */
package com.syronor.knowction.module.userInfoNew.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.syronor.knowction.stubserver.Evaluation;
import com.syronor.knowction.stubserver.Issue;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /** The server's evaluation of that question; the tests in one JVM share the server. */
    private Evaluation evaluationOf(Issue issue) {
        // Returns the first match, or null while nothing has been saved for the question.
        for (Evaluation e : device.server.evaluations()) {
            if (e.issueid.equals(issue.id)) {
                return e;
            }
        }
        return null;
    }

    private ViewGroup tags() {
        return (ViewGroup) device.find("comment_label_flow_layout");
    }

    /** The list on page n of "my evaluations", or null before that page is made. */
    private RecyclerView list(int page) {
        MyEvaluationActivity activity = (MyEvaluationActivity) device.top();
        // The pager makes its fragments as needed, so a missing index means the page does not
        // exist yet. The fragment at index n is taken as page n.
        if (activity.getSupportFragmentManager().getFragments().size() <= page) {
            return null;
        }
        EvaluationListFragment fragment = (EvaluationListFragment) activity.getSupportFragmentManager().getFragments().get(page);
        return (RecyclerView) fragment.getView().findViewById(R.id.rv_content);
    }

    /** Row 0's title on page n of "my evaluations", or null while that page is empty. */
    private String firstTitle(int page) {
        ViewPager pager = (ViewPager) device.find("my_evaluation_viewpager");
        RecyclerView list = list(page);
        if (list == null) {
            return null;
        }
        // Returns null while row 0 is not laid out.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Also returns null unless the pager is on that page, so a wait on one page also waits for
        // the tab switch. The title and content are joined with "|".
        return row == null || pager.getCurrentItem() != page ? null
                : ((TextView) row.itemView.findViewById(R.id.tv_title_content)).getText() + "|"
                + ((TextView) row.itemView.findViewById(R.id.tv_evaluation_content)).getText();
    }

    @Test
    public void askerRatesTheAnswererAnonymouslyWithChosenTagsAndBothSeeIt() throws Exception {
        String phone = "13800000431", answerer = "13800000438";
        device.server.user(answerer).nickname = "老王";
        Issue issue = device.server.addIssue(phone, "一道题", 1, null);
        device.server.addAnswer(issue, answerer, "解答");
        device.signIn(phone);
        device.tap("layout_my");
        device.tap("nav_question_record");
        device.waitFor(() -> device.find("tv_question_desc").isShown());
        // Tapping the first record opens the read screen for the seeded question.
        assertTrue(device.item("pull_to_refresh_recyclerview", 0) instanceof ReadAnswerActivity);
        device.waitFor(() -> device.find("btn_accept_answer").isShown());
        device.tap("btn_accept_answer");
        // The evaluation screen is ready once its four tags are shown.
        device.waitFor(() -> device.top() instanceof EvaluationUserActivity && tags().getChildCount() == 4);
        assertEquals("满意", ((TextView) device.find("btn_evaluate_satisfactory")).getText().toString());
        device.waitFor(() -> ((TextView) device.find("tv_opposite_user_nickname")).getText().toString().equals("老王"));
        // Anonymity is on by default; the stored anonymity of 1 below follows from that.
        assertTrue(((CheckBox) device.find("checkbox_is_anonymity")).isChecked());
        device.tap("btn_share_issue");
        device.tap("weixin_share_layout");
        // The first captured WeChat request must be a text message to a chat session.
        SendMessageToWX.Req share = (SendMessageToWX.Req) Device.Wechat.sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, share.scene);
        assertEquals(device.app.getString(R.string.share_app_to_friends_content), ((WXTextObject) share.message.mediaObject).text);

        device.tap("btn_submit_comment");
        // Without a tag, the screen shows a toast and sends nothing.
        assertTrue(device.toasts.contains("请选择一个评价"));
        assertEquals(null, evaluationOf(issue));

        device.item("comment_label_flow_layout", 0);
        // Tags 0 and 2 are chosen, which the server stores as keys "a" and "c".
        device.item("comment_label_flow_layout", 2);
        device.tap("btn_submit_comment");
        device.waitFor(() -> evaluationOf(issue) != null);
        Evaluation e = evaluationOf(issue);
        assertEquals(Arrays.asList(phone, answerer, issue.id, "1", "0", "[a, c]"),
                Arrays.asList(e.fromuser, e.touser, e.issueid, "" + e.anonymity, "" + e.iswell, "" + e.keys));
        // The evaluation screen closes itself within this wait.
        device.wait(2200);
        assertFalse(device.top() instanceof EvaluationUserActivity);

        device.back();
        device.back();
        assertTrue(device.tap("nav_my_evaluation") instanceof MyEvaluationActivity);
        // The asker's page 0 shows the answerer's nickname with the anonymous wording, followed by
        // the two tag labels.
        device.waitFor(() -> "我匿名评价了 老王|解答清晰, 耐心细致".equals(firstTitle(0)));
        device.back();

        device.signIn(answerer);
        device.tap("layout_my");
        device.tap("nav_my_evaluation");
        ((TabLayout) device.find("tl_my_evaluation_tab")).getTabAt(1).select();
        // On the answerer's received page, the asker shows only as anonymous.
        device.waitFor(() -> "一位匿名用户评价了我|解答清晰, 耐心细致".equals(firstTitle(1)));
    }

    @Test
    public void usersWithoutANicknameShowAsTaAndEachCardShowsItsOwnQuestionAsTheListScrolls() throws Exception {
        String phone = "13800000441", asker = "13800000442", answerer = "13800000448";
        device.server.user(asker).nickname = null;   // the server sends no nickname for these two
        device.server.user(answerer).nickname = null;
        // Only the signed-in user has a nickname.
        device.server.user(phone).nickname = "老李";
        Issue own = device.server.addIssue(phone, "我的题", 1, null);
        // The questions are marked as status 3 before their evaluations are listed.
        own.issuesStatus = 3;
        device.server.evaluations().add(new Evaluation(phone, answerer, own.id, 0, 0, Arrays.asList("b")));
        for (int k = 0; k < 10; k++) {   // photo questions without text, then text questions: the list shows the newest first
            // Questions 0 to 4 have no text and an image URL; questions 5 to 9 have text and no
            // image. Newest first, the text ones lead the list.
            Issue issue = device.server.addIssue(asker, k < 5 ? "" : "题目" + k, 1, k < 5 ? device.server.baseUrl() + "file/p" + k + ".jpg" : null);
            issue.issuesStatus = 3;
            device.server.evaluations().add(new Evaluation(asker, phone, issue.id, 0, 0, Arrays.asList("b")));
        }
        device.signIn(phone);
        device.tap("layout_my");
        device.tap("nav_my_evaluation");
        // The answerer has no nickname, so the given evaluation names "TA"; tag key "b" shows as
        // the label after "|".
        device.waitFor(() -> "我评价了 TA|速度很快".equals(firstTitle(0)));
        ((TabLayout) device.find("tl_my_evaluation_tab")).getTabAt(1).select();
        device.waitFor(() -> "TA 评价了我|速度很快".equals(firstTitle(1)));
        RecyclerView list = list(1);
        // Twelve steps down, each a third of the list height (four heights in all), then twelve
        // steps back up.
        for (int step = 0; step < 24; step++) {   // down to the end and back: the cards are made again for the other kind
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                TextView question = (TextView) card.findViewById(R.id.tv_issue_content);
                // Text questions start with the prefix; photo questions have empty text.
                boolean text = question.getText().toString().startsWith("题目");
                // Exactly one of the text view and the image view is visible, matching the kind of
                // question bound to that card.
                assertEquals(text, question.getVisibility() == View.VISIBLE);
                assertEquals(!text, card.findViewById(R.id.iv_issue_image).getVisibility() == View.VISIBLE);
            }
            list.scrollBy(0, (step < 12 ? 1 : -1) * list.getHeight() / 3);
            // Lets the scroll settle and the rebound cards lay out before the next check.
            device.wait(100);
        }
    }
}
