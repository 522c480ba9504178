package com.syronor.knowction.module.msgcenter.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils2;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.module.msgcenter.model.ActivityMessageInfo;
import com.syronor.knowction.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    private static final String USER = "13700000021";

    private Application app;
    private StubServer server;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        LitePal.initialize(app);
        CommonUtils2.putPrefString(app, UserPrefKeys.userId, USER);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, server.user(USER).secret);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list's rows, once it shows count of them. */
    private static RecyclerView rows(Activity activity, int id, int count) throws Exception {
        RecyclerView list = activity.findViewById(id);
        TestServer.waitFor(() -> list.getChildCount() == count);
        return list;
    }

    @Test
    public void newerVersionsFetchTheListsWhichOpenNewestFirst() throws Exception {
        String page = server.baseUrl() + "activity/spring.html";
        server.addActivity("春季活动", "充值送提溜币", "", page);
        server.addActivity("答题周", "答题赢奖励", "", "");
        server.addAnnouncement("系统维护", "今晚停机一小时", 0);
        server.addAnnouncement("版本更新", "新增问题消息", 1);

        MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class,
                new Intent(app, MessageCenterActivity.class)).setup().get();
        TestServer.waitFor(() -> text(center, R.id.mc_tv_money_des).length() > 0
                && text(center, R.id.mc_tv_system_des).length() > 0);
        assertEquals(View.VISIBLE, center.findViewById(R.id.msg_money_red_dot).getVisibility());
        assertEquals(View.VISIBLE, center.findViewById(R.id.msg_system_red_dot).getVisibility());
        assertEquals("您有2条活动消息", text(center, R.id.mc_tv_money_des));
        assertEquals("版本更新", text(center, R.id.mc_tv_system_des));
        assertEquals(2, DataSupport.order("messageData desc").find(ActivityMessageInfo.class).size());

        // the same versions again: the stored rows, no dot
        MessageCenterActivity again = Robolectric.buildActivity(MessageCenterActivity.class,
                new Intent(app, MessageCenterActivity.class)).setup().get();
        TestServer.waitFor(() -> text(again, R.id.mc_tv_money_des).length() > 0
                && text(again, R.id.mc_tv_system_des).length() > 0);
        assertEquals(View.GONE, again.findViewById(R.id.msg_money_red_dot).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.msg_system_red_dot).getVisibility());
        assertEquals("您有2条活动消息", text(again, R.id.mc_tv_money_des));

        ((View) again.findViewById(R.id.msg_system_red_dot).getParent()).performClick();
        AnnounceMessageActivity announcements = open(shadowOf(again).getNextStartedActivity(), AnnounceMessageActivity.class);
        RecyclerView announceRows = rows(announcements, R.id.rv_feedback_message_list, 2);
        assertEquals("版本更新", ((TextView) announceRows.getChildAt(0).findViewById(R.id.tv_message_title)).getText().toString());
        assertEquals("系统维护", ((TextView) announceRows.getChildAt(1).findViewById(R.id.tv_message_title)).getText().toString());

        ((View) again.findViewById(R.id.msg_money_red_dot).getParent()).performClick();
        ActivityMessageActivity activities = open(shadowOf(again).getNextStartedActivity(), ActivityMessageActivity.class);
        RecyclerView activityRows = rows(activities, R.id.rv_voucher_list, 2);
        assertEquals("答题周", ((TextView) activityRows.getChildAt(0).findViewById(R.id.tv_message_title)).getText().toString());
        activityRows.getChildAt(0).findViewById(R.id.layout_content).performClick();
        assertEquals(null, shadowOf(activities).getNextStartedActivity());

        activityRows.getChildAt(1).findViewById(R.id.layout_content).performClick();
        MessageLoadUrlActivity web = open(shadowOf(activities).getNextStartedActivity(), MessageLoadUrlActivity.class);
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
