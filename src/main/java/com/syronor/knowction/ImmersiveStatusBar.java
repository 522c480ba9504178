/*
 * On KitKat and later, makes the status bar translucent, paints a coloured view of status-bar
 * height into the decor view and makes the content root fit system windows so content is padded
 * below the bar. Nothing happens on earlier versions. It reads the first child of
 * android.R.id.content, so it must run after the content view is set.
 */
package com.syronor.knowction;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class ImmersiveStatusBar {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static void applyStatusBarColor(Window window, int color) {
        if (isKitKatOrLater()) {
            // 使window的状态栏半透明
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            View statusBarView = createStatusBarView(window, color);
            // Appended as the decor view's last child, so it is drawn over the top strip of the
            // window.
            decorView.addView(statusBarView);
            ViewGroup contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
            View rootView = contentView.getChildAt(0);
            // Fitting system windows gives the root a top padding for the status bar, and clipping
            // to padding keeps its children out of that strip.
            rootView.setFitsSystemWindows(true);
            if (rootView instanceof ViewGroup) {
                ((ViewGroup) rootView).setClipToPadding(true);
            }
        }
    }

    /**
     * Full width, with the height from ScreenUtils.getStatusBarHeight, which falls back to 25dp.
     */
    private static View createStatusBarView(Window window, int color) {
        View statusBarView = new View(window.getContext());
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getStatusBarHeight(window.getContext())));
        statusBarView.setBackgroundColor(color);
        return statusBarView;
    }
}
