/*
 * The caller calls init before show to load the layout and hook up the three rows, then sets a
 * listener. onClick closes the dialog first and then forwards a camera or gallery tap, while
 * cancel only closes it.
 */
package com.syronor.knowction;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Bottom dialog asking where a new avatar comes from: the camera or the gallery, or cancel. Each
 * choice closes it.
 */
public class AvatarSourceDialog extends Dialog implements View.OnClickListener {

    public interface AvatarSourceListener {
        void onGalleryClick();

        void onCameraClick();
    }

    private AvatarSourceListener listener;

    public AvatarSourceDialog(Context context) {
        super(context);
    }

    /**
     * requestWindowFeature must run before setContentView, or the platform throws.
     */
    public void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_avatar_source);
        findViewById(R.id.tv_avatar_camera).setOnClickListener(this);
        findViewById(R.id.tv_avatar_gallery).setOnClickListener(this);
        findViewById(R.id.tv_avatar_cancel).setOnClickListener(this);
        // Bottom gravity with full width and wrapped height makes the dialog a strip along the
        // bottom edge.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setAvatarSourceListener(AvatarSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.tv_avatar_camera) {
            // listener is not checked for null, so it must be set before a camera or gallery row
            // can be tapped.
            listener.onCameraClick();
        } else if (v.getId() == R.id.tv_avatar_gallery) {
            listener.onGalleryClick();
        }
    }
}
