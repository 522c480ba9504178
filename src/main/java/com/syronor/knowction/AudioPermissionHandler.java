/*
 * Reacts to the "event_request_audio_permission" event by asking the current activity for the
 * record-audio permission, first showing a rationale text when the system says one should be
 * shown. The activity is held weakly, so an event arriving after it has been collected is ignored.
 */
package com.syronor.knowction;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.syronor.knowction.base.BaseActivity;

import java.lang.ref.WeakReference;

public class AudioPermissionHandler extends EventSubscriber {

    private WeakReference<BaseActivity> activityRef;

    public AudioPermissionHandler(BaseActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public String getEventName() {
        return "event_request_audio_permission";
    }

    @Override
    public void onEvent(Event e) {
        if (e == null) {
            return;
        }
        BaseActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // A true result means the user refused before without blocking further prompts, so an
        // explanation is shown instead of a bare request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.RECORD_AUDIO)) {
            String text = "发送语音需要申请开通系统录音权限，是否申请开通？";
            activity.showPermissionRationale(activity, text,
                    Manifest.permission.RECORD_AUDIO);
        } else {
            // Requested once, under code 4102, which the activity's permission result handling
            // must match.
            activity.requestPermission(activity, Manifest.permission.RECORD_AUDIO);
        }
    }
}
