/*
 * Sends every message to the Android log under the fixed tag "knowction". A caller's tag is folded
 * into the message text as "-->tag-->".
 */
package com.syronor.knowction;

import android.text.TextUtils;

public class Logger {

	private static String tag = null;

	/**
	 * Unlike the other tagged methods, an empty tag still gives a "-->" prefix. For example, tag
	 * "Net" and msg "ok" give "-->Net-->ok".
	 */
	public static void debug(String tag, String msg) {
		String msgInfo = (TextUtils.isEmpty(tag) ? "-->" : "-->" + tag + "-->")
				+ msg;
		android.util.Log.d("knowction", msgInfo);
	}

	public static void debug(String msg) {
		// A null or empty message is logged as an empty string.
		String msgInfo = TextUtils.isEmpty(msg) ? "" : msg;
		android.util.Log.d("knowction", msgInfo);
	}

	public static void error(String tag, String msg) {
		String msgInfo = (TextUtils.isEmpty(tag) ? "" : "-->" + tag + "-->")
				+ msg;
		android.util.Log.e("knowction", msgInfo);
	}

	public static void error(String msg) {
		android.util.Log.e("knowction", msg);
	}
	
	public static void info(String tag, String msg) {
		String msgInfo = (TextUtils.isEmpty(tag) ? "" : "-->" + tag + "-->")
				+ msg;
		android.util.Log.i("knowction", msgInfo);
	}
	
	public static void warn(String tag, String msg) {
		String msgInfo = (TextUtils.isEmpty(tag) ? "" : "-->" + tag + "-->")
				+ msg;
		android.util.Log.w("knowction", msgInfo);
	}

	/**
	 * Passes "knowction" as the tag, so the text reads "-->knowction-->" followed by the message,
	 * then prints the stack trace.
	 */
	public static void logException(Exception e) {
		error("knowction",e.getMessage());
		e.printStackTrace();

	}

}
