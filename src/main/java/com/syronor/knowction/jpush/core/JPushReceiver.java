/*
 * Receives JPush broadcasts, parses the JSON they carry and passes each one to
 * PushHelper.dispatchMessage with the action, a type string and a PushMessage that wraps the
 * bundle. Custom messages take their JSON from the message extra and their type from the
 * content-type extra. Received or opened notifications take both from the extras JSON, under
 * "type" and "messageBody". Any other action is dispatched without JSON, under a fixed action name
 * and type "-1". Intents without extras are ignored, and parse failures are printed and dropped.
 */
package com.syronor.knowction.jpush.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.syronor.knowction.BundleMessage;
import com.syronor.knowction.PushHelper;
import com.syronor.knowction.PushMessage;
import com.syronor.knowction.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			Logger.debug("JPush","[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
			String action = intent.getAction();
			if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
				try{
					String text = bundle.getString(JPushInterface.EXTRA_MESSAGE);
					// A missing or empty message dispatches nothing, while a message that is not
					// JSON throws in the JSONObject constructor and lands in the catch below.
					if(text!=null&&text.length()!=0) {
						JSONObject json = new JSONObject(text);
						Log.d("Jpush", json.toString());
						String serial = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
						BundleMessage msg = new BundleMessage(bundle);
						msg.setJson(json);
						PushMessage push_msg = new PushMessage(msg);

						PushHelper.dispatchMessage(action,serial,push_msg);
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
			} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)||JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
				try{
					// messageBody is a JSON string nested inside the extras JSON, so it is parsed
					// a second time. optString returns an empty string when the key is absent, so
					// in that case the check below skips dispatch.
					JSONObject body = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					String serial = body.optString("type");
					String text = body.optString("messageBody");
					if(text!=null&&text.length()!=0) {
						JSONObject json = new JSONObject(text);
						Logger.debug("Jpush", json.toString());
						BundleMessage msg = new BundleMessage(bundle);
						msg.setJson(json);
						PushMessage push_msg = new PushMessage(msg);

						PushHelper.dispatchMessage(action,serial,push_msg);
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try{
					BundleMessage msg = new BundleMessage(bundle);
					PushMessage push_msg = new PushMessage(msg);
					// Nothing is parsed here, so the message carries no JSON object and cannot
					// fail on bad payloads.
					PushHelper.dispatchMessage("com.syronor.knowction.push_notification","-1",push_msg);
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * Builds a log string with one "key:..., value:..." line per extra. The notification id and
	 * the connection-change flag are read with their own int and boolean getters rather than as
	 * strings. An empty extras string is skipped with an info log, and a non-JSON one logs an
	 * error and adds nothing.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}else if(key.equals(JPushInterface.EXTRA_EXTRA)){
				if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
					Logger.info("JPush", "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it =  json.keys();

					while (it.hasNext()) {
						String myKey = it.next();
						// Expands the extras JSON into one line per JSON key; for example
						// {"type":"a"} adds "key:<extras key>, value: [type - a]".
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Logger.error("JPush", "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

}
