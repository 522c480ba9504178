/*
 * Walks one tab through its life: created from the empty manage screen, renamed, given an answered
 * question from the rating screen's mark dialog, emptied from its own list and deleted. Each step
 * checks both what the screen shows and the Tab the server holds, which the test keeps from its
 * first read and sees change in place. The helpers read a view's text or a list by its id name on
 * the top screen.
 */
package com.syronor.knowction.module.issuemark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.module.issuemark.presenter.TabEditActivity;
import com.syronor.knowction.module.issuemark.presenter.TabManageActivity;
import com.syronor.knowction.module.userInfoNew.evaluation.EvaluationUserActivity;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.Tab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TabManageTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private String text(String idName) {
        return ((TextView) device.find(idName)).getText().toString();
    }

    private RecyclerView list(String idName) {
        return (RecyclerView) device.find(idName);
    }

    @Test
    public void markIsAddedEditedFilledFromTheRatingScreenEmptiedAndDeleted() throws Exception {
        String phone = "13800000531";
        // The question gets an answer so the question record screen later offers the accept button
        // that leads to the rating screen.
        Issue issue = device.server.addIssue(phone, "要标记的问题", 1, null);
        device.server.addAnswer(issue, "13800000538", "解答");
        device.signIn(phone);
        device.tap("layout_my");
        assertTrue(device.tap("nav_my_tab") instanceof TabManageActivity);
        device.waitFor(() -> device.find("iv_empty_tab").isShown());

        assertTrue(device.tap("iv_add_tab") instanceof TabEditActivity);
        device.type("et_tab_name", "数学");
        // With only a name typed the save button stays disabled; the description must be filled
        // too.
        assertFalse(device.find("tv_auxiliary_tool").isEnabled());
        device.type("et_tab_des", "数学错题");
        device.tap("tv_auxiliary_tool");
        device.waitFor(() -> device.top() instanceof TabManageActivity && device.find("tv_tab_name").isShown());
        Tab tab = device.server.tabs().get(0);
        assertEquals(Arrays.asList(phone, "数学", "数学错题"), Arrays.asList(tab.username, tab.tabName, tab.tabMessage));
        assertEquals("数学", text("tv_tab_name"));

        device.tap("tv_tab_edit");
        device.tap("编辑");
        assertTrue(device.top() instanceof TabEditActivity);
        assertEquals("数学", text("et_tab_name"));
        // Reopened with its stored name unchanged, save starts disabled again.
        assertFalse(device.find("tv_auxiliary_tool").isEnabled());
        device.type("et_tab_name", "几何");
        device.tap("tv_auxiliary_tool");
        device.waitFor(() -> device.top() instanceof TabManageActivity);
        // tab still refers to the object read before the rename, so the server edited that object
        // rather than replacing it.
        assertEquals("几何", tab.tabName);
        assertEquals("几何", text("tv_tab_name"));
        device.back();

        device.tap("nav_question_record");
        device.waitFor(() -> device.find("tv_question_desc").isShown());
        device.item("pull_to_refresh_recyclerview", 0);
        device.waitFor(() -> device.find("btn_accept_answer").isShown());
        device.tap("btn_accept_answer");
        device.waitFor(() -> device.top() instanceof EvaluationUserActivity);
        device.tap("btn_mark_down");
        // The mark dialog's list must have drawn the single tab before row 0 is picked.
        device.waitFor(() -> device.dialog() != null && list("rv_tab_list").getChildCount() == 1);
        device.item("rv_tab_list", 0);
        device.tap("tv_finish");
        device.waitFor(() -> device.toasts.contains("添加标记成功"));
        // Finishing the dialog adds this question's id, and only it, to the tab.
        assertEquals(Arrays.asList(issue.id), tab.issueIds);
        // Three back presses unwind the screens opened from the question record so nav_my_tab can
        // be tapped again.
        device.back();
        device.back();
        device.back();

        device.tap("nav_my_tab");
        device.waitFor(() -> device.find("rv_tab_issue_list").isShown() && list("rv_tab_issue_list").getChildCount() == 1);
        assertEquals("要标记的问题", ((TextView) list("rv_tab_issue_list").getChildAt(0).findViewById(R.id.tv_issue_content)).getText().toString());
        // Removing the only question must empty the tab both on screen and in issueIds.
        list("rv_tab_issue_list").getChildAt(0).findViewById(R.id.tv_remove_issue).performClick();
        device.waitFor(() -> device.top().findViewById(R.id.iv_empty_tab_issue).isShown());
        assertTrue(tab.issueIds.isEmpty());

        device.tap("tv_tab_edit");
        // Menu entries are tapped by their text, as 编辑 was above.
        device.tap("删除");
        device.waitFor(() -> device.top().findViewById(R.id.iv_empty_tab).isShown());
        assertTrue(device.toasts.contains("删除标记成功"));
        assertTrue(device.server.tabs().isEmpty());
    }
}
