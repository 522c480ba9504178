/*
 * showAvatarPickerWithCheck runs the picker at once when both permissions are already held,
 * otherwise it requests them under request code 0. The activity must pass its permission results
 * to onRequestPermissionsResult, which ignores other codes.
 */
package com.syronor.knowction;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.syronor.knowction.module.userInfoNew.EditUserInfoActivity;

/**
 * What PermissionsDispatcher makes from EditUserInfoActivity's annotations: showAvatarPicker needs
 * CAMERA and storage, and a permanent refusal of either shows showPermissionDeniedTip.
 */
public final class EditUserInfoPermissionsDispatcher {
    private static final int REQUEST_SHOWAVATARPICKER = 0;
    private static final String[] PERMISSION_SHOWAVATARPICKER = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void showAvatarPickerWithCheck(EditUserInfoActivity target) {
        if (PermissionUtils.hasPermissions(target, PERMISSION_SHOWAVATARPICKER)) {
            target.showAvatarPicker();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWAVATARPICKER, REQUEST_SHOWAVATARPICKER);
        }
    }

    public static void onRequestPermissionsResult(EditUserInfoActivity target, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_SHOWAVATARPICKER) {
            return;
        }
        // If every permission was granted, the picker opens straight after the request.
        if (PermissionUtils.isAllGranted(grantResults)) {
            target.showAvatarPicker();
        } else if (!PermissionUtils.shouldShowRationale(target, PERMISSION_SHOWAVATARPICKER)) {
            target.showPermissionDeniedTip();
        }
    }
}
