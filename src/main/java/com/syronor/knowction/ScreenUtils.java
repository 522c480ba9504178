/*
 * Screen metrics read from Resources.getSystem(), the system-wide display metrics rather than any
 * app context's. The dp and sp conversions round to the nearest pixel by adding 0.5 before
 * truncating.
 */
package com.syronor.knowction;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {
    private static final String TAG = ScreenUtils.class.getSimpleName();

    /**
     * 由Resources.getSystem()取得display metrics
     */
    public static DisplayMetrics getDisplayMetrics(){
        return Resources.getSystem().getDisplayMetrics();
    }


    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(){
        return getDisplayMetrics().widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(){
        return getDisplayMetrics().heightPixels;
    }
    /**
     * 获取状态栏的高度
     */
    public static int getStatusBarHeight(Context context){
        int result = 0;
        // The identifier is 0 when the platform dimen is not found, which leaves result at 0 and
        // triggers the fallback.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        if (result <= 0) {
            // Falls back to 25dp, so with density 2.0 this gives (int) 50.5 = 50 px.
            result = dpToPx(25);
        }
        return result;
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel, so 3dp at density 1.5 becomes (int) (4.5 + 0.5) = 5.
        return (int) (dp * getDensity() + 0.5);
    }

    //获取当前屏幕的密度
    private static float getDensity(){
        return getDisplayMetrics().density;
    }

    public static int sp2px(float sp) {
        return (int) (sp * getDisplayMetrics().scaledDensity + 0.5);
    }
}
