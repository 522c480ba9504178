/*
 * Base activity that builds its presenter by reflection from getPresenterClass, uses the
 * presenter's view as the content view, and routes runtime permission results. The presenter is
 * created in the constructor. It gets the activity as context and builds its view in onCreate, and
 * it is cleared in onDestroy. onRestoreInstanceState recreates it when the field is null.
 * Permission results go to PermissionUtils, and the start, granted and denied hooks start or stop
 * permissionHelper whenever that field is non-null.
 */
package com.syronor.base.presenter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.syronor.base.permission.PermissionRequestCallback;
import com.syronor.knowction.PermissionHelper;
import com.syronor.knowction.PermissionUtils;
import com.syronor.knowction.ToolbarHost;

import java.util.List;

public abstract class PresenterActivity<T extends ToolbarHost> extends AppCompatActivity implements PermissionRequestCallback {

    private PermissionHelper permissionHelper;
    /**
     * Presenter对象
     */
    protected T presenter;

    /**
     * A null return leaves presenter null, and then onCreate sets no content view and onViewReady
     * is not called.
     */
    protected abstract Class<T> getPresenterClass();

    public PresenterActivity() {
        try {
            Class<T> clz = getPresenterClass();
            if (clz != null) {
                clz.getDeclaredConstructor().setAccessible(true);
                presenter = clz.newInstance();
            }
        } catch (Exception exception) {
            throw new RuntimeException("onCreate view delegate error!", exception);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (presenter != null) {
            // The context is set before createView, and getToolbarView is read only after
            // createView has run.
            presenter.setContext(this);
            presenter.createView(getLayoutInflater());
            setContentView(presenter.getToolbarView());
            onViewReady();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saveInstanceState) {
        try {
            super.onRestoreInstanceState(saveInstanceState);
        } catch (Exception e) {
            // failures while restoring the saved state are ignored
        }
        try {
            // Only rebuilds a missing presenter; unlike onCreate it neither sets the content view
            // nor calls onViewReady.
            if (presenter == null) {
                Class<T> clz = getPresenterClass();
                if (clz != null) {
                    clz.getDeclaredConstructor().setAccessible(true);
                    presenter = clz.newInstance();
                    presenter.setContext(this);
                    presenter.createView(getLayoutInflater());
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException("onCreate view delegate error!", exception);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.clearViewCache();
        }
        // Both fields are nulled after clearViewCache, so the finished activity holds neither
        // object.
        presenter = null;
        permissionHelper = null;
    }

    protected void onViewReady() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This activity is passed as the PermissionRequestCallback whose hooks follow.
        PermissionUtils.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionRequestStart() {
        if (permissionHelper != null) {
            permissionHelper.start();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (permissionHelper != null) {
            permissionHelper.stop();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> deniedPermissions) {
        String deniedMessage = getPermissionDeniedMessage();
        // The helper is stopped only when a message exists and showRationaleDialog returns false;
        // a null message or a true result leaves it running.
        if (deniedMessage != null && !PermissionUtils.showRationaleDialog(this, deniedMessage, android.R.string.ok,
                android.R.string.cancel, null, deniedPermissions)) {
            if (permissionHelper != null) {
                permissionHelper.stop();
            }
        }
    }

    /**
     * Subclasses may override this, and returning null skips the rationale dialog; the default
     * puts the app label into the message text.
     */
    public String getPermissionDeniedMessage() {
        return String.format("%s缺少必要权限。\n请点击\"设置\"-\"权限\"-打开所需权限。", getPackageManager().getApplicationLabel(getApplicationInfo()));
    }
}
