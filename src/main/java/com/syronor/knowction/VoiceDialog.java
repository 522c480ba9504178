package com.syronor.knowction;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The overlay that AudioRecorderButton shows while it records: the microphone with the voice
 * level, the release-to-cancel sign, the too-short warning and the last seconds' countdown. Every
 * call but showRecordingDialog and showTooShort does nothing while the dialog is not shown.
 */
public class VoiceDialog {

    private Context context;
    private Dialog dialog;
    private ImageView icon;
    private ImageView level;
    private TextView label;

    public VoiceDialog(Context context) {
        this.context = context;
    }

    public void showRecordingDialog() {
        dismissDialog();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_voice);
        icon = (ImageView) dialog.findViewById(R.id.iv_voice_icon);
        level = (ImageView) dialog.findViewById(R.id.iv_voice_level);
        label = (TextView) dialog.findViewById(R.id.tv_voice_label);
        dialog.show();
        showRecording();
    }

    public void showRecording() {
        show(R.drawable.voice_recording, View.VISIBLE, context.getString(R.string.voice_slide_up_to_cancel));
    }

    public void showWantCancel() {
        show(R.drawable.voice_want_cancel, View.GONE, context.getString(R.string.voice_release_to_cancel));
    }

    /**
     * A release before recording began comes here with no dialog yet, so it opens one.
     */
    public void showTooShort() {
        if (dialog == null) {
            showRecordingDialog();
        }
        show(R.drawable.voice_too_short, View.GONE, context.getString(R.string.voice_too_short));
    }

    public void showCountdown(String secondsLeft) {
        if (dialog != null) {
            label.setText(context.getString(R.string.voice_countdown, secondsLeft));
        }
    }

    /**
     * @param voiceLevel 1 to 7, as MP3Recorder.getVoiceLevel(6) gives it
     */
    public void updateVoiceLevel(int voiceLevel) {
        if (dialog != null) {
            level.setImageLevel(Math.min(voiceLevel, 7) * 10000 / 7);
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void show(int iconId, int levelVisibility, String text) {
        if (dialog != null) {
            icon.setImageResource(iconId);
            level.setVisibility(levelVisibility);
            label.setText(text);
        }
    }
}
