/*
 * Opens the main activity from the top activity of the tracked stack, or from the application-wide
 * context when no activity is tracked.
 */
package com.syronor.knowction;

import android.content.Context;
import android.content.Intent;

import com.syronor.knowction.module.home.MainV2Activity;

public class MainActivityLauncher {

    public static void launchMainActivity() {
        Context context = ActivityStackManager.getInstance().getTopActivity();
        boolean topActivityIsInvalid = context == null;
        if (topActivityIsInvalid) {
            context = AppContext.getInstance().getContext();
        }
        Intent intent = new Intent(context, MainV2Activity.class);
        // Starting from a non-activity context requires NEW_TASK; an activity context keeps the
        // launch in its own task.
        if (topActivityIsInvalid) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
