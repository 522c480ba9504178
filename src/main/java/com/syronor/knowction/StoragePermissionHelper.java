/*
 * Guards SpaceImageDetailActivity.saveImage behind the read and write external storage
 * permissions. requestStoragePermission saves at once when PermissionUtils reports the permissions
 * held, and otherwise asks for them under request code 4. handlePermissionResult, fed from the
 * activity's result callback, saves on grant and calls onSaveDenied only when no rationale is to
 * be shown.
 */
package com.syronor.knowction;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.syronor.knowction.activity.SpaceImageDetailActivity;

public final class StoragePermissionHelper {

    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void requestStoragePermission(SpaceImageDetailActivity activity) {
        if (PermissionUtils.hasPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.saveImage();
        } else {
            // Request code 4 must match the case in handlePermissionResult, or the result is
            // dropped.
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 4);
        }
    }

    public static void handlePermissionResult(SpaceImageDetailActivity activity, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case 4:
                if (PermissionUtils.isAllGranted(grantResults)) {
                    activity.saveImage();
                } else if (!PermissionUtils.shouldShowRationale(activity, STORAGE_PERMISSIONS)) {
                    activity.onSaveDenied();
                }
                break;
        }
    }
}
