/*
 * Static helpers shared by the app's screens: toasts, reads and writes of the default
 * SharedPreferences, regex checks of e-mail and phone input, version lookup from the package
 * manager, screen-size maths, MD5 hex digests, time formatting, JPEG saving and intents that open
 * the picture viewer, recharge and agreement screens. The loading dialog is one app-wide instance
 * held in static fields: showLoading creates and shows it only while none is held,
 * createLoadingDialog records the owning activity, and dismissLoading closes it and clears both
 * fields so the next showLoading can build a new one.
 */
package com.syronor.knowction;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronor.knowction.activity.SpaceImageDetailActivity;
import com.syronor.knowction.activity.UserAgreementActivity;
import com.syronor.knowction.module.money.RechargeActivity;
import com.syronor.knowction.module.question.model.IssueBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

	public static void showLongToast(Context context, String string) {
		Toast.makeText(context, string, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, String string) {
		Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
	}

	private static SharedPreferences defaultPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * A missing key reads as the empty string.
	 */
	public static String getPrefString(Context context, String name) {
		SharedPreferences sp = defaultPrefs(context);
		return sp.getString(name, "");
	}

	/**
	 * A missing key reads as false.
	 */
	public static Boolean getPrefBoolean(Context context, String name) {
		SharedPreferences sp = defaultPrefs(context);
		return sp.getBoolean(name, false);
	}

	public static void putPrefBoolean(Context context, String name,
			boolean value) {
		SharedPreferences.Editor editor = defaultPrefs(context).edit();
		editor.putBoolean(name, value);
		// commit writes synchronously; unlike the other put methods, its success flag is dropped
		// here.
		editor.commit();
	}

	/**
	 * A missing key reads as 0.
	 */
	public static int getPrefInt(Context context, String name) {
		SharedPreferences sp = defaultPrefs(context);
		return sp.getInt(name, 0);
	}

	public static long getPrefLong(Context context, String name,
			long defaultValue) {
		SharedPreferences sp = defaultPrefs(context);
		return sp.getLong(name, defaultValue);
	}

	public static boolean putPrefLong(Context context, String name, Long value) {
		SharedPreferences.Editor editor = defaultPrefs(context).edit();
		editor.putLong(name, value);
		return editor.commit();
	}

	public static boolean putPrefString(Context context, String name,
			String value) {
		// null is stored as the empty string, which is also what getPrefString returns for a
		// missing key, so the two read back alike.
		if (value == null) {
			value = "";
		}
		SharedPreferences.Editor editor = defaultPrefs(context).edit();
		editor.putString(name, value);
		return editor.commit();
	}

	public static boolean putPrefInt(Context context, String name, int value) {
		SharedPreferences.Editor editor = defaultPrefs(context).edit();
		editor.putInt(name, value);
		return editor.commit();
	}

	public static boolean isEmail(String user) {
		boolean tag = true;
		final String emailRegex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		final Pattern pattern = Pattern.compile(emailRegex);
		final Matcher mat = pattern.matcher(user);
		if (!mat.matches()) {
			tag = false;
		}
		return tag;
	}

	// 判断是否是手机号码
	public static boolean isPhoneNumber(String phoneNumber) {
		// Eleven digits: a prefix of 13, 15, 17 or 18 with a third digit, then eight more; after
		// 15 and 17 the third digit may not be 4, so "13812345678" matches and "15412345678" does
		// not.
		String telRegex = "^((13[0-9])|(15[^4,\\D])|(17[^4,\\D])|(18[0-9]))\\d{8}$";
		return Pattern.compile(telRegex).matcher(phoneNumber).matches();
	}

	/**
	 * 获取软件版本号
	 */
	public static int getVersionCode(Context context) {
		// Stays -1 when the package lookup throws.
		int versionCode = -1;
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 获取软件版本名称
	 */
	public static String getVersionName(Context context) {
		// Stays empty when the package lookup fails.
		String versionName = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	static File getCacheFile(Context context, String uniqueName) {
		String cachePath;
		// The external cache folder is used when external storage is mounted or built in;
		// otherwise the internal cache folder is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}

		// Only builds the path; nothing is created on disk.
		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * Display density, read once by the first dp2px call; 0 means not yet read.
	 */
	private static float density = 0;

	public static int dp2px(Context context, int dp) {
		if (density == 0) {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(outMetrics);
			density = outMetrics.density;
		}
		// The cast truncates: at density 1.5, 10 dp gives 15 px, but 3 dp gives 4.5 and so 4 px.
		return (int) (dp * density);
	}

	static String md5(String string) {
		byte[] hash;
		try {
			// getBytes uses the platform's default charset, so non-ASCII input hashes by that
			// encoding.
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
		} catch (NoSuchAlgorithmException e) {
			// The fallback is the decimal String hash, not a 32-character hex digest.
			return String.valueOf(string.hashCode());
		}
		return toHexString(hash);
	}

	private static String toHexString(byte[] bytes) {
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF stops sign extension: the byte -1 gives "ff" rather than
			// "ffffffff", and a byte of 10 gives "a", which the next step pads to "0a", so every
			// byte yields two characters.
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

	public static String formatTime(String format, Long publishTime) {
		// publishTime is milliseconds since the epoch, formatted in the device's default locale
		// and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date date = new Date(publishTime);
		return sdf.format(date);
	}

	/**
	 * The single loading dialog shown across the app, with its owning activity and views.
	 */
	private static Dialog loadingDialog;
	private static Activity loadingActivity;
	private static ImageView loadingImage;
	private static TextView loadingText;

	/**
	 * Returns early when the owning activity is missing or finishing, forgetting its dialog.
	 */
	public static void dismissLoading() {
		if (loadingActivity == null || loadingActivity.isFinishing()) {
			loadingDialog = null;
			loadingActivity = null;
			return;
		}
		// A dialog that is held but not showing is kept, so a later showLoading will not replace
		// it.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
			loadingDialog.dismiss();
			loadingDialog = null;
			loadingActivity = null;
		}
	}

	public static void showLoading(Context context) {
		// While a dialog is held, a second call does nothing, so the first tip text stays.
		if (loadingDialog == null) {
			loadingDialog = createLoadingDialog(context, context.getString(R.string.data_processing));
			loadingDialog.show();
		}
	}

	public static void showLoading(Context context, int tipsResId) {
		// A negative resource id falls back to the default processing tip.
		if (tipsResId < 0) {
			showLoading(context);
		} else {
			if (loadingDialog == null) {
				loadingDialog = createLoadingDialog(context, context.getString(tipsResId));
				loadingDialog.show();
			}
		}
	}

	
	private static Dialog createLoadingDialog(Context context, String tips) {
		// The context must be an Activity, or this cast throws; dismissLoading later checks that
		// activity before closing.
		loadingActivity = (Activity) context;
		View v = LayoutInflater.from(context).inflate(
				R.layout.layout_loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		loadingImage = (ImageView) v.findViewById(R.id.img); // 自定义动画

		loadingText = (TextView) v.findViewById(R.id.tv_tips_text);
		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(context,
				R.anim.loading_progress_anim);
		loadingImage.startAnimation(loadingAnimation);
		loadingText.setText(tips);

		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// Not cancelable, so the back key cannot close it; only dismissLoading does.
		dialog.setCancelable(false);
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				// 设置布局
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return dialog;
	}

	public static boolean isAppInBackground(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		// getMyMemoryState fills in this process's state; any importance other than foreground,
		// including merely visible, counts as background.
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	public static String[] split(String text, char separator) {
		// TextUtils.split treats the separator as a regular expression, so a metacharacter such as
		// '.' does not split on itself; empty text gives an empty array.
		return TextUtils.split(text, String.valueOf(separator));
	}

	public static boolean isSamsungI9500Device() {
		return "GT-I9500".equals(Build.MODEL);
	}

	/**
	 * Saves the avatar as a JPEG in the app's files folder; returns its path, or null on failure.
	 */
	public static String saveAvatar(Bitmap bitmap, String fileName) {
		return saveBitmapToDir(AppContext.getInstance().getContext().getFilesDir().getAbsolutePath(), fileName + ".jpg", bitmap);
	}

	/**
	 * Saves the bitmap as a JPEG named name in dir; returns its path, or null on failure.
	 */
	public static String saveBitmapToDir(String dir, String name, Bitmap bitmap) {
		File file = new File(dir, name);
		// Creates the folder if it is missing; an existing folder is left as it is.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Quality 90; try-with-resources closes the stream on both paths.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Opens the picture viewer, which grows the picture from where the view shows it.
	 */
	public static void openImageDetail(Activity activity, ImageView view, String path) {
		activity.startActivity(imageDetailIntent(activity, view, path));
		// Turning off the system transition leaves only the viewer's own zoom from the view's
		// bounds.
		activity.overridePendingTransition(0, 0);
	}

	/**
	 * Opens the question's picture in the viewer; with showAnswer the viewer offers to answer it.
	 */
	public static void previewIssueImage(Activity activity, ImageView view, IssueBean bean, boolean showAnswer) {
		Intent intent = imageDetailIntent(activity, view, bean.getImageUrl());
		intent.putExtra("questionInfo", bean);
		intent.putExtra("isShowAnswer", showAnswer);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	private static Intent imageDetailIntent(Activity activity, ImageView view, String path) {
		// The view's screen position in pixels, with its width and height, gives the viewer the
		// rectangle to grow from.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Intent(activity, SpaceImageDetailActivity.class)
				.putExtra("img_path", path)
				.putExtra("locationX", location[0])
				.putExtra("locationY", location[1])
				.putExtra("width", view.getWidth())
				.putExtra("height", view.getHeight());
	}

	/**
	 * The balance does not cover the price: offers recharging, which opens the recharge screen.
	 */
	public static void showRechargeDialog(final Activity activity) {
		CommonAlertDialog alertDialog = new CommonAlertDialog(activity, -1);
		alertDialog.setTitle(-1);
		alertDialog.setContent(R.string.msg_content_recharge);
		alertDialog.setCancelText(R.string.action_cancel);
		alertDialog.setConfirmText(R.string.action_text_recharge);
		// The dialog is fetched before the listeners are set so that both click handlers can
		// dismiss it.
		final Dialog dialog = alertDialog.getDialog();
		alertDialog.setOnConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog closes first, then the recharge screen opens over the current
				// activity.
				activity.startActivity(new Intent(activity, RechargeActivity.class));
			}
		});
		alertDialog.setOnCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows text followed by link; tapping the link opens the user agreement.
	 */
	public static void setClickableAgreementText(final Activity activity, TextView view, String text, String link) {
		// The clickable span covers only the link part: with text "Agree to " (9 characters) and
		// link "Terms", it runs from 9 to 14. Exclusive ends keep text inserted at either edge out
		// of the span.
		SpannableString content = new SpannableString(text + link);
		content.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				activity.startActivity(new Intent(activity, UserAgreementActivity.class));
			}
		}, text.length(), content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(content);
		// Without LinkMovementMethod, taps would not reach the ClickableSpan's onClick.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
