/*
 * Opens the message center from layout_my against a server holding activities and announcements,
 * and checks the summary rows, red dots, locally stored activity rows, the two lists and where an
 * activity row leads. A second visit with nothing new must show stored rows with no dot, and a
 * later activity whose list request fails must be fetched on the next visit. The helpers tap
 * through to the center or a list and wait until the server's data is drawn before returning.
 */
package com.syronor.knowction.module.msgcenter.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.module.msgcenter.model.ActivityMessageInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        // Brings the activity list route back up even when the test fails after turning it down.
        device.server.down("GET", "kmessage/activity/info", false);
        device.close();
    }

    private String text(String idName) {
        return ((TextView) device.find(idName)).getText().toString();
    }

    /** The message center from the "我的" tab, once both summaries are drawn. */
    private MessageCenterActivity openCenter() throws Exception {
        device.tap("layout_my");
        assertTrue(device.tap("nav_system_msg") instanceof MessageCenterActivity);
        device.waitFor(() -> text("mc_tv_money_des").length() > 0 && text("mc_tv_system_des").length() > 0);
        return (MessageCenterActivity) device.top();
    }

    /** Taps the summary row by that view's text, then waits for the list's count rows. */
    private RecyclerView openList(String rowViewIdName, String listIdName, int count) throws Exception {
        // The summary row is tapped by the text its view shows, not by id.
        device.tap(text(rowViewIdName));
        RecyclerView list = (RecyclerView) device.find(listIdName);
        // Waits for exactly count rows, so a list that draws more or fewer times out.
        device.waitFor(() -> list.getChildCount() == count);
        return list;
    }

    private static String title(RecyclerView list, int n) {
        return ((TextView) list.getChildAt(n).findViewById(R.id.tv_message_title)).getText().toString();
    }

    @Test
    public void newerVersionsFetchTheListsWhichOpenNewestFirst() throws Exception {
        String page = device.server.baseUrl() + "activity/spring.html";
        // One activity carries a page URL and the other an empty one; tapped later, they lead to
        // different screens.
        device.server.addActivity("春季活动", "充值送提溜币", "", page);
        device.server.addActivity("答题周", "答题赢奖励", "", "");
        device.server.addAnnouncement("系统维护", "今晚停机一小时", 0);
        device.server.addAnnouncement("版本更新", "新增问题消息", 1);
        device.signIn("13700000021");

        openCenter();
        assertEquals(View.VISIBLE, device.find("msg_money_red_dot").getVisibility());
        assertEquals(View.VISIBLE, device.find("msg_system_red_dot").getVisibility());
        assertEquals("您有2条活动消息", text("mc_tv_money_des"));
        // The system summary shows the announcement added last.
        assertEquals("版本更新", text("mc_tv_system_des"));
        // Both activities are now stored locally, which the second visit relies on.
        assertEquals(2, DataSupport.order("messageData desc").find(ActivityMessageInfo.class).size());
        device.back();

        // the same versions again: the stored rows, no dot
        openCenter();
        assertEquals(View.GONE, device.top().findViewById(R.id.msg_money_red_dot).getVisibility());
        assertEquals(View.GONE, device.top().findViewById(R.id.msg_system_red_dot).getVisibility());
        assertEquals("您有2条活动消息", text("mc_tv_money_des"));

        RecyclerView announcements = openList("mc_tv_system_des", "rv_feedback_message_list", 2);
        // Newest first: the announcement added last heads the list, as the activity added last
        // does below.
        assertEquals("版本更新", title(announcements, 0));
        assertEquals("系统维护", title(announcements, 1));
        device.back();

        RecyclerView activities = openList("mc_tv_money_des", "rv_voucher_list", 2);
        assertEquals("答题周", title(activities, 0));
        activities.getChildAt(0).findViewById(R.id.layout_content).performClick();
        // A row with no URL opens ActivityMessageActivity; the row with a page opens
        // MessageLoadUrlActivity, which loads that URL into its WebView.
        assertTrue(device.settle() instanceof ActivityMessageActivity);

        activities.getChildAt(1).findViewById(R.id.layout_content).performClick();
        assertTrue(device.settle() instanceof MessageLoadUrlActivity);
        assertEquals(page, shadowOf((WebView) device.find("web_view")).getLastLoadedUrl());

        // a newer activity whose list fails to come: the next visit fetches it again
        device.server.addActivity("夏季活动", "答题送提溜币", "", "");
        // The activity list route fails while the app returns to the center; the dot still shows,
        // so the newer activity was seen without its list.
        device.server.down("GET", "kmessage/activity/info", true);
        device.back();
        device.back();
        device.waitFor(() -> device.find("msg_money_red_dot").isShown());
        // Gives the failed request time to finish before leaving.
        device.wait(1000);
        device.back();
        device.server.down("GET", "kmessage/activity/info", false);
        openCenter();
        // 3 counts the activity whose list failed to come before.
        device.waitFor(() -> text("mc_tv_money_des").equals("您有3条活动消息"));
    }
}
