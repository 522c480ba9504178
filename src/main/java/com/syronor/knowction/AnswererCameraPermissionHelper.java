/*
 * Gates opening the question page from an answerer fragment on the camera permission.
 * requestCameraPermission either opens the page at once, shows a rationale whose callback later
 * requests or cancels, or asks the system directly under request code 1.
 * onRequestPermissionsResult must be fed the fragment's result for that code and turns it into an
 * open, a plain denial or the never-ask-again path.
 */
package com.syronor.knowction;

import com.syronor.knowction.module.home.answerer.presenter.AnswererFragment;

import java.lang.ref.WeakReference;

public final class AnswererCameraPermissionHelper {

    /**
     * Single-element array shared by the check, the rationale test and both request calls, so all
     * of them ask about the same permission.
     */
    private static final String[] CAMERA_PERMISSIONS = {android.Manifest.permission.CAMERA};

    public static void requestCameraPermission(AnswererFragment fragment) {
        if (PermissionUtils.hasPermissions(fragment.getActivity(), CAMERA_PERMISSIONS)) {
            fragment.openQuestionPage();
        } else if (PermissionUtils.shouldShowRationale(fragment, CAMERA_PERMISSIONS)) {
            fragment.showCameraRationale(new CameraPermissionCallback(fragment));
        } else {
            fragment.requestPermissions(CAMERA_PERMISSIONS, 1);
        }
    }

    public static void onRequestPermissionsResult(AnswererFragment fragment, int requestCode,
                                                  int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (PermissionUtils.isAllGranted(grantResults)) {
                    fragment.openQuestionPage();
                    return;
                }
                // After a refusal, a false rationale flag means the system will no longer show its
                // prompt, so the fragment is sent to the never-ask-again path instead of the plain
                // denial.
                if (!PermissionUtils.shouldShowRationale(fragment, CAMERA_PERMISSIONS)) {
                    fragment.onCameraPermissionNeverAskAgain();
                } else {
                    fragment.onCameraPermissionDenied();
                }
                break;
        }
    }

    /**
     * Holds the fragment weakly so a pending rationale does not keep it reachable; both methods do
     * nothing once it has been collected.
     */
    static final class CameraPermissionCallback implements PermissionCallback {

        private final WeakReference<AnswererFragment> fragmentRef;

        private CameraPermissionCallback(AnswererFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            AnswererFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Uses the same code 1 as the direct request so the result reaches the case
                // handled in onRequestPermissionsResult.
                fragment.requestPermissions(CAMERA_PERMISSIONS, 1);
            }
        }

        @Override
        public void cancel() {
            AnswererFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onCameraPermissionDenied();
            }
        }
    }
}
