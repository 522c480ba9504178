/*
 * Turns chat-type pushes "21", "27" and "28", received as messages or displayed notifications,
 * into chat records for a callback. Each push is parsed into a chat message, whose type decides
 * whether a picture, voice or text record is built; every record carries the avatar and uses the
 * issue id as its contact name. All push notifications are then cleared. Any failure is printed
 * and the push dropped.
 */
package com.syronor.knowction;

import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.syronor.knowction.module.question.model.ChatMsgBean;

public class VoiceMessageHandler extends PushHandler {

    // 通知消息的类型
    private static final String[] MESSAGE_TYPES = {
            "21",
            "27",
            "28"
    };

    /**
     * Called without a null check; a null callback throws inside the try and the push is dropped
     * before notifications are cleared.
     */
    private MessageCallback callback;

    public VoiceMessageHandler(MessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public String[] names() {
        return new String[]{JPushInterface.ACTION_MESSAGE_RECEIVED,
                JPushInterface.ACTION_NOTIFICATION_RECEIVED};
    }

    @Override
    public boolean check(String type) {
        boolean ok = false;
        for (String t : MESSAGE_TYPES) {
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
        try {
            ChatMsgBean bean = IssueParser.parseChatMsg(json);
            int msgType = bean.getType();
            String desc = bean.getDescription();
            String filePath = bean.getFilePath();
            String voiceLength = bean.getVoiceLength();
            String avatarPath = bean.getAvatarPath();
            String issueId = bean.getIssueId();
            // Defaults to 1 when the voice length is empty or the literal "null"; otherwise the
            // parsed double is truncated, for example "3.7" becomes 3, and a non-numeric value
            // throws and drops the push.
            int time = 1;
            if (!TextUtils.isEmpty(voiceLength) && !"null".equals(voiceLength)) {
                time = Double.valueOf(voiceLength).intValue();
            }
            switch (msgType) {
                case 4:
                case 6:
                    // Picture records get -1 in place of a duration and the file path as their
                    // content.
                    ChatMsgRecord pic = new ChatMsgRecord(-1, filePath);
                    pic.setMsgType(msgType);
                    pic.setAvatarUrl(avatarPath);
                    pic.setContactName(issueId);
                    pic.setReceivedPicMsg(true);
                    callback.onMessage(pic);
                    break;
                case 1:
                case 2:
                    ChatMsgRecord voice = new ChatMsgRecord(time, filePath);
                    voice.setMsgType(msgType);
                    voice.setAvatarUrl(avatarPath);
                    voice.setContactName(issueId);
                    voice.setReceivedVoiceMsg(true);
                    callback.onMessage(voice);
                    break;
                case 3:
                case 5:
                    // Text records carry only the description as content.
                    ChatMsgRecord txt = new ChatMsgRecord(desc);
                    txt.setMsgType(msgType);
                    txt.setAvatarUrl(avatarPath);
                    txt.setContactName(issueId);
                    txt.setReceivedTxtMsg(true);
                    callback.onMessage(txt);
                    break;
            }
            //显示后的通知清理掉
            JPushInterface.clearAllNotifications(AppContext.getInstance().getContext());
        } catch (Exception e) {
            // Types outside 1 to 6 build no record but still reach the clearing call; only an
            // exception skips it.
            e.printStackTrace();
        }
    }
}
