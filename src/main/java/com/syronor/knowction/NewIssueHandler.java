/*
 * Handles issue-related push types for received notifications, received custom messages and opened
 * notifications. request pulls the "issues" object out of the payload, parses it, maps the type
 * string to a status index 0 to 7 following the ISSUE_TYPES order, then posts EventBus events that
 * refresh home tabs and issue pages. Only statuses 0 and 1 can start an activity. A JSON failure
 * is printed and swallowed.
 */
package com.syronor.knowction;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.syronor.knowction.base.MainApplication;
import com.syronor.knowction.module.home.HomeFragment;
import com.syronor.knowction.module.question.model.IssueBean;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dispatcher calls check, then names, then request, so request only sees types listed in
 * ISSUE_TYPES.
 */
public class NewIssueHandler extends PushHandler {

    // 通知消息的类型
    private static final String[] ISSUE_TYPES = {
            "17",
            "18",
            "22",
            "24",
            "25",
            "26",
            "29",
            "30"
    };

    @Override
    public String[] names() {
        // All three actions are listed so taps and silent messages are handled as well as shown
        // notifications; request tells them apart by the action argument.
        return new String[]{
                JPushInterface.ACTION_NOTIFICATION_RECEIVED,
                JPushInterface.ACTION_MESSAGE_RECEIVED,
                JPushInterface.ACTION_NOTIFICATION_OPENED
        };
    }

    @Override
    public boolean check(String type) {
        // Linear scan over ISSUE_TYPES; a null type never matches because equals is called on the
        // array element.
        boolean ok = false;
        for (String t : ISSUE_TYPES) {
            if (t.equals(type)) {
                ok = true;
                break;
            }
        }
        return ok;
    }


    @Override
    public void request(String action, String type, PushMessage message) {
        // A null JSON object throws here, before the try, so only the dispatcher's own catch would
        // see it.
        String json = message.getJson().toString();
        Logger.debug("knowction", "新问题推送==" + json);
        //获取全局上下文
        MainApplication app = MainApplication.getInstance();
        try {
            //获取消息内容
            JSONObject issueJson = new JSONObject(json).getJSONObject("issues");
            IssueBean issueBean = IssueParser.parseIssue(issueJson.toString());
            // Every type accepted by check gets an index below, for example "24" becomes 3; -1
            // matches no case in the second switch, so nothing would be posted for it.
            int issueStatus = -1;
            //对消息类型做判断
            switch (type) {
                case "17":
                    issueStatus = 0;
                    break;
                case "18":
                    issueStatus = 1;
                    break;
                case "22":
                    issueStatus = 2;
                    break;
                case "24":
                    issueStatus = 3;
                    break;
                case "25":
                    issueStatus = 4;
                    break;
                case "26":
                    issueStatus = 5;
                    break;
                case "29":
                    issueStatus = 6;
                    break;
                case "30":
                    issueStatus = 7;
                    break;
            }

            // Each case posts tab refresh events for the affected tabs; for example type "25"
            // becomes 4 and refreshes the unfinished and rewarded tabs plus the issue page for the
            // parsed issue id.
            switch (issueStatus) {
                case 0:
                    EventBus.getInstance().post(new Event("refresh_main_tab",
                            HomeFragment.TAB_NEW_ISSUE));
                    // A tapped notification goes straight to the answer page and skips the tips
                    // events below.
                    if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {//点击推送通知栏时，跳转到回答中心页面
                        openAnswerPage(app, issueBean.getIssueId());
                        return;
                    }
                    // Only a nonzero stored auth level posts the tips event and a second refresh
                    // of the new-issue tab.
                    if (PrefUtils.getInt(AppContext.getInstance().getContext(), UserPrefKeys.authLevel, 0)!=0) {
                        EventBus.getInstance().post(new Event("show_new_question_tips",true));
                        EventBus.getInstance().post(new Event("refresh_main_tab",
                                HomeFragment.TAB_NEW_ISSUE));

                    }
                    return;
                // Reads "_id" from the raw issues JSON rather than the parsed bean; a missing
                // field throws after the first tab refresh and skips the rest of this case.
                case 1:
                    EventBus.getInstance().post(new Event("refresh_main_tab",
                            HomeFragment.TAB_UNFINISHED));
                    //判断当前是否处于登录状态
                    openReadPage(app, issueJson.getString("_id"),
                            JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action));
                    //刷新回答者中心答题状态
                    EventBus.getInstance().post(new Event(
                            "refresh_answer_page_status", issueBean.getIssueId()));
                    return;
                case 2:
                    EventBus.getInstance().post(new Event("refresh_main_tab",
                            HomeFragment.TAB_UNFINISHED));
                    //回答者第一个回答
                    Event event = new Event("issue_been_first_answered");
                    // The whole parsed bean is attached, so subscribers get more than the issue
                    // id.
                    event.setParams(issueBean);
                    EventBus.getInstance().post(event);
                    //刷新回答者中心答题状态
                    EventBus.getInstance().post(new Event(
                            "refresh_answer_page_status", issueBean.getIssueId()));
                    return;
                case 3:
                    //刷新TabLayout标题数量以及问题状态
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_UNFINISHED));
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_FINISHED));
                    EventBus.getInstance().post(new Event(
                            "refresh_issue_page_status", issueBean.getIssueId()));
                    return;
                case 4:
                    //刷新TabLayout标题数量以及问题状态
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_UNFINISHED));
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_REWARDED));
                    EventBus.getInstance().post(new Event(
                            "refresh_issue_page_status", issueBean.getIssueId()));
                    return;
                // Only tab counts change here; unlike statuses 3 and 4, no issue page refresh is
                // posted.
                case 5:
                    //刷新TabLayout标题数量
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_UNFINISHED));
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_REWARDED));
                    return;
                case 6:
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_UNFINISHED));
                    return;
                case 7:
                    //刷新TabLayout标题数量
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_UNFINISHED));
                    EventBus.getInstance().post(new Event(
                            "refresh_main_tab", HomeFragment.TAB_EXPIRING));
                    return;
            }
        } catch (JSONException e) {
            // Parse failures only print; events already posted before the failure stay posted.
            e.printStackTrace();
        }
    }

    /**
     * Starts the answer page for the issue id, or the login screen when the stored login flag is
     * false; a missing flag counts as logged in here.
     */
    private void openAnswerPage(Context app, String id) {
        Intent intent;
        if (PrefUtils.getBoolean(app, "login_state", true)) {
            intent = new Intent(app, AnswerQuestionActivity.class);
            // NEW_TASK is needed because the context passed in is the application, not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("question_issue_id", id);
        } else {
            intent = new Intent(app, NewLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        app.startActivity(intent);
    }

    /**
     * 通过消息跳转到阅读回答页面
     */
    private void openReadPage(Context app, String issueId, boolean isNotificationOpened) {
        // Here a missing login flag counts as logged out.
        boolean loginState = PrefUtils.getBoolean(app, "login_state", false);
        if (loginState) {
            // A tapped notification opens the read page; otherwise only "event_receive_answer" is
            // posted so any open screen can react.
            if (isNotificationOpened) {
                //通过跳转意图到页面
                Intent intent = new Intent(app, ReadAnswerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_key_issue_id", issueId);
                app.startActivity(intent);
            } else {
                Event event = new Event("event_receive_answer");
                EventBus.getInstance().post(event);
            }
        } else {
            // Logged-out users are sent to login even when the push was not tapped.
            Intent intent = new Intent(app, NewLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }
    }
}
