package com.syronor.knowction;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronor.knowction.activity.SpaceImageDetailActivity;
import com.syronor.knowction.activity.UserAgreementActivity;
import com.syronor.knowction.module.money.RechargeActivity;
import com.syronor.knowction.module.question.model.IssueBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helpers that CommonUtils2 does not have: app state, string split, saving bitmaps, opening
 * the picture viewer and the user agreement link.
 */
public class CommonUtils {

    public static boolean isAppInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static String[] split(String text, char separator) {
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
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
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
        final Dialog dialog = alertDialog.getDialog();
        alertDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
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
        SpannableString content = new SpannableString(text + link);
        content.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                activity.startActivity(new Intent(activity, UserAgreementActivity.class));
            }
        }, text.length(), content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(content);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
