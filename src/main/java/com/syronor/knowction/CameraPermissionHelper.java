/*
 * Starts the question screen from the main activity only when the camera permission is held,
 * otherwise requesting it under code 3. The activity must forward its permission results to
 * onRequestPermissionsResult, which starts the screen on a full grant and reports a denial only
 * when the system will no longer prompt.
 */
package com.syronor.knowction;

import android.support.v4.app.ActivityCompat;

import com.syronor.knowction.module.home.MainV2Activity;

public final class CameraPermissionHelper {

    private static final String[] CAMERA_PERMISSIONS = {android.Manifest.permission.CAMERA};

    public static void requestCameraPermission(MainV2Activity activity) {
        if (PermissionUtils.hasPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.startQuestionMain();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 3);
        }
    }

    public static void onRequestPermissionsResult(MainV2Activity activity, int requestCode,
                                                  int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (PermissionUtils.isAllGranted(grantResults)) {
                    activity.startQuestionMain();
                    return;
                }
                if (!PermissionUtils.shouldShowRationale(activity, CAMERA_PERMISSIONS)) {
                    activity.showCameraDenied();
                }
                break;
        }
    }
}
