package com.syronor.base.permission;

import android.support.v4.app.ActivityCompat;

import java.util.List;

/**
 * Extends ActivityCompat.OnRequestPermissionsResultCallback and adds split granted and denied results plus a hook that runs when a
 * request starts.
 */
public interface PermissionRequestCallback extends ActivityCompat.OnRequestPermissionsResultCallback {
    void onPermissionsDenied(int requestCode, List<String> perms);

    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionRequestStart();
}
