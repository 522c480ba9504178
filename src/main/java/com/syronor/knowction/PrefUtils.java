package com.syronor.knowction;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * All calls use the "knowction_spf" file, not the default preferences used by CommonUtils, so a
 * key written in one is never seen by the other. Writes use apply: the in-memory value changes at
 * once, the disk write happens later, and no success flag is returned.
 */
public class PrefUtils {

	public static void putString(Context context, String name, String value) {
		Editor editor = context.getSharedPreferences("knowction_spf", Context.MODE_PRIVATE)
				.edit();
		editor.putString(name, value);
		editor.apply();
	}

	public static void putInt(Context context, String name, int value) {
		Editor editor = context.getSharedPreferences("knowction_spf", Context.MODE_PRIVATE)
				.edit();
		editor.putInt(name, value);
		editor.apply();
	}

	public static void putBoolean(Context context, String name, boolean value) {
		Editor editor = context.getSharedPreferences("knowction_spf", Context.MODE_PRIVATE)
				.edit();
		editor.putBoolean(name, value);
		editor.apply();
	}

	public static void putLong(Context context, String key, long value) {
		Editor editor = context.getSharedPreferences("knowction_spf", Context.MODE_PRIVATE)
				.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public static String getString(Context context, String key,
									String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("knowction_spf",
				Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("knowction_spf",
				Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}

	public static boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("knowction_spf",
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultValue);
	}

	/**
	 * Returns a boxed Long. It is never null here, because a default is always given.
	 */
	public static Long getLong(Context context, String key, long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("knowction_spf",
				Context.MODE_PRIVATE);
		return sp.getLong(key, defaultValue);
	}
}
