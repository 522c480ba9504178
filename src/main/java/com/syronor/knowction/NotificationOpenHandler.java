/*
 * Handles chat-type pushes "21", "27" and "28". Every matching push first posts a refresh of the
 * unfinished tab; for actions other than a received notification it then parses the chat message
 * and starts a screen for its issue. Logged-in users go to the extra-answer edit screen, others to
 * login, and the issue id travels under "extra_key_issue_id". Any failure while parsing or
 * starting is printed and dropped.
 */
package com.syronor.knowction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.syronor.knowction.module.home.HomeFragment;
import com.syronor.knowction.module.question.model.ChatMsgBean;
import com.syronor.knowction.module.question.presenter.answerer.EditExtraAnswerActivity;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;

public class NotificationOpenHandler extends PushHandler {

    // 通知消息的类型
    private static final String[] NOTIFICATION_TYPES = {
            "21",
            "27",
            "28"
    };

    @Override
    public String[] names() {
        return new String[]{JPushInterface.ACTION_NOTIFICATION_OPENED,
                JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.ACTION_NOTIFICATION_RECEIVED};
    }

    @Override
    public boolean check(String type) {
        boolean ok = false;
        for (String t : NOTIFICATION_TYPES) {
            if (t.equals(type)) {
                ok = true;
                break;
            }
        }
        return ok;
    }


    @Override
    public void request(String action, String type, PushMessage message) {
        String json = message.getJson().toString();
        Logger.debug("knowction", "收到推送的消息内容: " + json);
        //任何消息推送，都需要刷新主页Tab
        EventBus.getInstance().post(new Event("refresh_main_tab",
                HomeFragment.TAB_UNFINISHED));
        // A merely displayed notification stops after the tab refresh; opened notifications and
        // received custom messages go on to launch a screen.
        if (!action.equals(JPushInterface.ACTION_NOTIFICATION_RECEIVED)) {
            try {
                Context context= AppContext.getInstance().getContext();
                ChatMsgBean bean = IssueParser.parseChatMsg(json);
                String issueId = bean.getIssueId();
                int messageType = bean.getType();
                // A missing login flag counts as logged out, which sends the user to login.
                boolean loginState = PrefUtils.getBoolean(context, "login_state", false);
                Intent intent = new Intent();
                // Both case groups, types 1, 3, 4 and types 2, 5, 6, choose between the same two
                // screens by the login flag.
                switch (messageType) {
                    case 1:
                    case 3:
                    case 4:
                        if (loginState) {
                            intent.setComponent(new ComponentName(context,
                                    EditExtraAnswerActivity.class));
                        } else {
                            intent.setComponent(new ComponentName(context, NewLoginActivity.class));
                        }
                        break;
                    case 2:
                    case 5:
                    case 6:
                        if (loginState) {
                            intent.setComponent(new ComponentName(context,
                                    EditExtraAnswerActivity.class));
                        } else {
                            intent.setComponent(new ComponentName(context, NewLoginActivity.class));
                        }
                        break;
                }
                // NEW_TASK lets the screen start from a context that need not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_key_issue_id", issueId);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
