/*
 * Static helpers for runtime permissions: dispatchPermissionResult sorts a request's results and
 * reports them to a PermissionRequestCallback, and showRationaleDialog decides from the denied
 * list whether to send the user to the settings page. The remaining checks answer whether
 * permissions are held, whether all were granted, or whether any is worth explaining. No state is
 * kept between calls.
 */
package com.syronor.knowction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.syronor.base.permission.PermissionRequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a permission result into granted and denied lists, and offers the app's settings page
 * for permissions refused for good. Also holds the runtime permission checks shared by the
 * permission helpers.
 */
public class PermissionUtils {

    /**
     * Assumes grantResults is at least as long as permissions, with index i of one matching index
     * i of the other.
     */
    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults,
                                                PermissionRequestCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Granted is reported before denied; a mixed result calls both, and an empty request calls
        // neither. For example, results {GRANTED, DENIED} for CAMERA and AUDIO give
        // onPermissionsGranted with [CAMERA], then onPermissionsDenied with [AUDIO].
        if (!granted.isEmpty()) callback.onPermissionsGranted(requestCode, granted);
        if (!denied.isEmpty()) callback.onPermissionsDenied(requestCode, denied);
    }

    /**
     * Shows the dialog only when one of the denied permissions may no longer be asked for; its
     * positive button opens the app's settings page. Returns whether the dialog was shown.
     */
    public static boolean showRationaleDialog(final Activity host, String message, @StringRes int positiveButton,
                                              @StringRes int negativeButton, DialogInterface.OnClickListener negativeListener,
                                              List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            // Once the user has refused with "don't ask again", the system stops offering a
            // rationale, so false here marks a permission that only the settings page can grant.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(host, permission)) {
                new AlertDialog.Builder(host).setMessage(message)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                host.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + host.getPackageName())));
                            }
                        })
                        .setNegativeButton(negativeButton, negativeListener).show();
                // Returns at the first such permission, so at most one dialog is shown per call.
                return true;
            }
        }
        return false;
    }


    /**
     * True only when every listed permission is already held; an empty list yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty result (the request was interrupted) counts as not granted.
     */
    public static boolean isAllGranted(int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any one permission warrants an explanation; an empty list yields false. The
     * Fragment overload below asks the fragment instead of the activity.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldShowRationale(Fragment fragment, String... permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
