/*
 * Handles JPush broadcasts: registration, custom message, rich push and connection events are only
 * logged. Received notifications have their extras JSON parsed for "type" and "messageBody", and
 * the server type string is mapped to a local code. That code either forces a logout or forwards
 * the body to in-app screens through LocalBroadcastManager actions, and some types also store a
 * MessageRecord. Opened notifications of type "17" or "18" launch MainActivity with an issue id or
 * ReadAnswerActivity with a journal id. All of onReceive sits in one try, so any exception ends
 * handling with only a log entry.
 */
package com.syronor.knowction.msgpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.syronor.knowction.ApiClient;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.LoginApi;
import com.syronor.knowction.Logger;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.home.MainActivity;
import com.syronor.knowction.module.question.presenter.questioner.ReadAnswerActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * 自定义接收器
 *
 * func: 接收来自极光推送的消息
 *
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // Every branch below reads this bundle; anything thrown while reading it reaches the
            // outer catch and is only logged.
            Bundle bundle = intent.getExtras();
            Logger.debug("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));

            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                Logger.debug("JPush", "[MyReceiver] 接收Registration Id : " + regId);

            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                Logger.debug("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                // The id arrives as an int and is widened to long to match the msgId stored in
                // MessageRecord.
                long id = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                Logger.debug("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + id);
                // Records are tagged with the value saved under the userId preference key.
                String userName = CommonUtils.getPrefString(context, UserPrefKeys.userId);
                // If the extras string is missing or not JSON this throws and the outer catch
                // stops all handling; optString yields an empty string for absent keys, so a
                // missing type falls to the default branch.
                JSONObject jsonObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                String msgType = jsonObject.optString("type");
                String msgBody = jsonObject.optString("messageBody");
                Logger.error("JPush", "Received message: type=" + msgType + "\nmsg=" + msgBody);
                // Server type strings map to these local codes, e.g. "18" becomes MSG_BE_ANSWERED
                // (2); unlisted strings become -1, which no case matches.
                final int MSG_LOGOUT = 0;//账号状态发生异常，执行登出
                final int MSG_NEW_QUESTION = 1;//有新问题可回答
                final int MSG_BE_ANSWERED = 2;//有用户回答了我提出的问题
                final int MSG_ENQUIRED = 5;//自己提交的语音提问被问到
                final int MSG_TO_REPLY_ING = 6;//我正在回复语音提问
                final int MSG_VOICE_ANSWERED = 7;//我的提问被语音回答
                final int MSG_WITHDRAW = 9;//问题撤回
                final int MSG_RECEIPT_READ = 10;//回执消息
                int type;
                switch (msgType) {
                    case "15":
                        type = MSG_LOGOUT;
                        break;
                    case "17":
                        type = MSG_NEW_QUESTION;
                        break;
                    case "18":
                        type = MSG_BE_ANSWERED;
                        break;
                    case "21":
                        type = MSG_ENQUIRED;
                        break;
                    case "22":
                        type = MSG_TO_REPLY_ING;
                        break;
                    case "23":
                        type = MSG_VOICE_ANSWERED;
                        break;
                    case "25":
                        type = MSG_WITHDRAW;
                        break;
                    case "26":
                        type = MSG_RECEIPT_READ;
                        break;
                    default:
                        type = -1;
                        break;
                }
                switch (type) {
                    //账号被登出
                    case MSG_LOGOUT://如果登录标志为真，登出
                        //先清除推送的内容
                        JPushInterface.clearAllNotifications(context);
                        // The flag is set false only in onSuccess below, so once a logout has
                        // completed, later logout pushes only clear notifications.
                        if (PrefUtils.getBoolean(context, "login_state", false)) {//防止同时被强制登出两次
                            // The push alias is reset with sequence number 1 before the server
                            // logout call is queued.
                            JPushInterface.setAlias(context.getApplicationContext(), 1, "");
                            //账号登出
                            final ApiClient accountManager = ApiClient.getInstance(context);
                            final LoginApi accountService = accountManager.createService(LoginApi.class);
                            Call<HttpResult<Boolean>> call = accountService.logout();
                            accountManager.enqueue(call, new ApiClient.ResultCallback<Boolean>() {
                                @Override
                                public void onSuccess(HttpResult<Boolean> result) {
                                    //user has logged out.
                                    PrefUtils.putBoolean(context, "login_state", false);
                                    // When the app is in the background nothing is shown, but
                                    // login_state has already been cleared, so the logged-out
                                    // state persists.
                                    if (!CommonUtils.isAppInBackground(context)) {
                                        // MainActivity.isActive decides between launching
                                        // MainActivity with the logout extra, where CLEAR_TOP
                                        // removes activities above an existing instance, and
                                        // notifying the running one.
                                        if (!MainActivity.isActive) {
                                            //MainActivity is not active, so start it directly.
                                            Intent launchIntent = new Intent(context, MainActivity.class);
                                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            launchIntent.putExtra("key_account_has_logout", true);
                                            context.startActivity(launchIntent);
                                        } else {
                                            //MainActivity is active, so notify it with a local broadcast.
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.syronor.knowction.MESSAGE_ACCOUNT_LOGOUT"));
                                        }
                                    }
                                }

                                @Override
                                public void onError(String info) {
                                    //不作处理
                                }
                            });
                        }
                        break;

                    //有新提问
                    case MSG_NEW_QUESTION:
                        // The issue list is refreshed only while MainActivity is active, but the
                        // record is saved either way.
                        if (MainActivity.isActive) {//仅提问主界面需要刷新
                            sendIssueMessage(context, msgBody);
                        }
                        saveMessageRecord(userName, id, msgType, msgBody);
                        break;

                    //有新的回答
                    case MSG_BE_ANSWERED:
                        sendAnswerReceived(context, msgBody);
                        saveMessageRecord(userName, id, msgType, msgBody);
                        break;

                    //自己的语音提问被抢答
                    case MSG_ENQUIRED:
                        sendVoiceAskMessage(context, msgBody);
                        saveMessageRecord(userName, id, msgType, msgBody);
                        break;

                    //我正在回答语音问题
                    case MSG_TO_REPLY_ING:
                        // This type carries nothing to the receivers and is not recorded.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.syronor.knowction.RESPONSE_ANSWER_ACTION"));
                        break;

                    //自己的语音提问已成功被回答
                    case MSG_VOICE_ANSWERED:
                        sendVoiceAnswerMessage(context, msgBody);
                        saveMessageRecord(userName, id, msgType, msgBody);
                        break;

                    //问题撤回
                    case MSG_WITHDRAW:
                        // Withdrawals are forwarded with the raw body under the
                        // PAYMENT_MSG_RECEIVED action and are not recorded.
                        sendPaymentMessage(context, msgBody);
                        break;

                    //回执消息
                    case MSG_RECEIPT_READ:
                        // Receipts send an action with no extras and are not recorded.
                        sendReceiptMessage(context);
                        break;

                    default://尚未处理的问答类消息
                        break;
                }


            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                Logger.debug("JPush", "[MyReceiver] 用户点击打开了通知");
                try {
                    JSONObject jsonObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    String type = jsonObject.optString("type");
                    String msgBody = jsonObject.optString("messageBody");
                    // For "17" an activity is launched only when MainActivity is not active; a
                    // missing issues.id throws into the inner catch, so nothing is launched.
                    if ("17".equals(type)) {//新的问题提交推送
                        if (!MainActivity.isActive) {
                            JSONObject json = new JSONObject(msgBody);
                            String questionId = json.getJSONObject("issues").getString("id");
                            Intent launchIntent = new Intent(context, MainActivity.class);
                            launchIntent.putExtra("key_msg_issue_id", questionId);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launchIntent);
                        }
                    } else if ("18".equals(type)) {//新的问题回复推送
                        // For "18" a parse failure leaves journalId at 0, and ReadAnswerActivity
                        // is still opened with that 0.
                        int journalId = 0;
                        try {
                            JSONObject json = new JSONObject(msgBody);
                            journalId = json.getJSONObject("journals").getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent launchIntent = new Intent(context, ReadAnswerActivity.class);
                        launchIntent.putExtra("extra_key_journal_id", journalId);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(launchIntent);
                    }
                    // Logged for every opened notification, including types that launch nothing.
                    Logger.error("JPush", "ACTION_NOTIFICATION_OPENED, type=" + type + ", msg=" + msgBody);

                } catch (JSONException e) {
                    Logger.error("JPush", "Get message extra JSON error!");
                }

            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                Logger.debug("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                // Defaults to false when the extra is absent.
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                Logger.warn("JPush", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Logger.debug("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * 保存消息记录
     */
    private void saveMessageRecord(String userName, long msgId, String msgType,
                                   String msgBody) {
        //保存消息记录至本地
        MessageRecord messageRecord = new MessageRecord();
        messageRecord.setUserName(userName);
        messageRecord.setMsgType(msgType);
        messageRecord.setMsgBody(msgBody);
        messageRecord.setMsgId(msgId);
        // New records start at status 0, and their time is the device clock at receipt rather than
        // any server time.
        messageRecord.setMsgStatus(0);
        messageRecord.setMsgTime(System.currentTimeMillis());
        messageRecord.save();
    }

    // 将所有的 intent extra 数据拼成字符串
    private static String bundleToString(Bundle bundle) {
        // Each key's value is read with the type JPush uses for it: the notification id as int,
        // connection change as boolean, the extras JSON expanded one line per inner key, and
        // anything else as a string. For example, extras holding type and messageBody yield two
        // lines, each naming the EXTRA_EXTRA key. Empty extras are skipped with an info log.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    Logger.info("JPush", "This message has no Extra data");
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:").append(key).append(", value: [").append(myKey).append(" - ").append(json.optString(myKey)).append("]");
                    }
                } catch (JSONException e) {
                    Logger.error("JPush", "Get message extra JSON error!");
                }
            } else {
                sb.append("\nkey:").append(key).append(", value:").append(bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void sendIssueMessage(Context context, String messageBody) {
        try {
            JSONObject jsonObject = new JSONObject(messageBody);
            // A body without issues.id throws here; the stack trace is printed and no broadcast is
            // sent.
            String notifyId = jsonObject.getJSONObject("issues").getString("id");
            Intent intent = new Intent("com.syronor.knowction.MESSAGE_RECEIVED_ACTION");
            intent.putExtra("key_msg_issue_id", notifyId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendVoiceAskMessage(Context context, String message) {
        // The voice-ask, voice-answer and payment senders all pass the raw body under the same
        // "key_received_question" extra, so receivers tell them apart only by action.
        Intent intent = new Intent("com.syronor.knowction.VOICE_ASK_MSG");
        intent.putExtra("key_received_question", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendVoiceAnswerMessage(Context context, String message) {
        Intent intent = new Intent("com.syronor.knowction.VOICE_ANSWER_MSG");
        intent.putExtra("key_received_question", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendPaymentMessage(Context context, String message) {
        Intent intent = new Intent("com.syronor.knowction.PAYMENT_MSG_RECEIVED");
        intent.putExtra("key_received_question", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendReceiptMessage(Context context) {
        Intent intent = new Intent("com.syronor.knowction.RECEIPT_MSG_RECEIVED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendAnswerReceived(Context context, String msgBody) {
        // journals.id is parsed from the body, and the broadcast goes out only when it is
        // positive, so a parse failure (id left at 0) sends nothing; here "key_received_question"
        // carries an int, unlike the string bodies sent by the other senders.
        int journalId = 0;
        try {
            JSONObject json = new JSONObject(msgBody);
            journalId = json.getJSONObject("journals").getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (journalId > 0) {
            Intent intent = new Intent("com.syronor.knowction.ANSWER_RECEIVED");
            intent.putExtra("key_received_question", journalId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
