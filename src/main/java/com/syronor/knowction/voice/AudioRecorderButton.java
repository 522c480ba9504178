/*
 * A press-and-hold voice recording button. A long press with the microphone permission starts the
 * MP3 recorder. The recorder's start callback posts to the handler, which opens the dialog, sets
 * recording and launches a timer thread. The timer thread and the touch code share recording,
 * recordTime and permissionGranted. The timer sends level, countdown and stop messages back to the
 * handler, and lifting the finger saves, cancels or rejects a take that is too short. Dragging
 * outside the button's slack area switches to a cancel state, and resetRecording returns
 * everything to idle after each gesture or automatic stop.
 */
package com.syronor.knowction.voice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.lamemp3.MP3Recorder;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.Event;
import com.syronor.knowction.EventBus;
import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.VoiceDialog;

/**
 * 录音按钮
 */
public class AudioRecorderButton extends AppCompatButton {

    private final static String TAG = "Voice";

    // 1、普通状态（正常普通按钮的状态） 2、Recording（正在录音） 3、想要取消（手指移上）
    private final static int STATE_NORMAL = 1;
    private final static int STATE_RECORDING = 2;
    private final static int STATE_WANT_CANCEL = 3;
    /**
     * Current look of the button, one of the three STATE_ constants. setState changes it only when
     * the value differs, and touch-up reads it to choose between saving and cancelling.
     */
    private int state;

    // 判定是否开始录音
    private boolean recording;

    // 对话框
    private VoiceDialog voiceDialog;

    // mp3 录音器
    private MP3Recorder mp3Recorder;

    // 消息处理
    private Handler handler;
    // 开始录音
    private static final int MSG_START_RECORDING = 0x110;
    // 录音中
    private static final int MSG_RECORDING = 0x111;
    // 取消录音
    private static final int MSG_DISMISS_RECORDING = 0x112;
    // 停止录音
    private static final int MSG_STOP_RECORDING = 0x114;
    // 录音倒计时
    private static final int MSG_RECORDING_COUNTDOWN = 0x113;

    /**
     * 申请权限
     */
    private final String recordAudioPermission = android.Manifest.permission.RECORD_AUDIO;

    /**
     * 回调接口
     */
    private RecordFinishListener finishListener;

    // 运行的线程
    private Runnable timerRunnable;

    // 录音的时间
    private float recordTime;

    private int audioRecorder;

    /**
     * Set by the long-press handler once the permission check passes and the recorder is started,
     * and cleared by resetRecording. Touch-up and touch-cancel use it to tell whether this gesture
     * started a recording at all.
     */
    private boolean permissionGranted;

    /**
     * 录音完成后的回调接口
     */
    public interface RecordFinishListener {
        /**
         * 录音完成
         *
         * @param durationSeconds 录音时长
         * @param filePath      录音文件地址
         */
        void onRecordFinished(float durationSeconds, String filePath);
    }

    public AudioRecorderButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        state = STATE_NORMAL;
        recording = false;

        // Runs on its own thread while recording is true. Below 49 s it ticks every 500 ms and
        // asks for a level update. From 49 s it ticks once per second and sends the seconds left,
        // e.g. 49 gives 10 and 58 gives 1. At 59 s it asks the handler to stop.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    try {
                        Logger.info(TAG, "recordTime = " + recordTime);
                        if (recordTime >= 59.0f) {
                            // There is no sleep on this branch, so the message is sent again on
                            // each loop pass until the handler's stop clears recording; the
                            // recording check in MSG_STOP_RECORDING makes the repeats do nothing.
                            handler.sendEmptyMessage(MSG_STOP_RECORDING);
                        } else if (recordTime >= 49.0f) {
                            Message msg = Message.obtain();
                            msg.what = MSG_RECORDING_COUNTDOWN;
                            msg.arg1 = (int) (59.0f - recordTime);
                            handler.sendMessage(msg);
                            Thread.sleep(1000);
                            ++recordTime;
                        } else {
                            Thread.sleep(500);
                            recordTime += 0.5f;
                            handler.sendEmptyMessage(MSG_RECORDING);
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep only prints the trace and goes round the loop
                        // again, so the thread ends only when recording turns false.
                        e.printStackTrace();
                    }
                }
            }
        };

        // Created on the constructor's thread, so every message is handled there, including those
        // sent from the timer thread and the recorder callback, and the handler may work on the
        // dialog and the view.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START_RECORDING:
                        // A report that comes after the finger was lifted (resetRecording cleared
                        // permissionGranted) belongs to a recording already given up.
                        if (!permissionGranted) break;
                        voiceDialog.showRecordingDialog();
                        recording = true;
                        Logger.debug(TAG, "start recording audio...");
                        new Thread(timerRunnable).start();
                        break;
                    case MSG_RECORDING:
                        // Passes the recorder's voice level, read with argument 6, to the dialog;
                        // these messages arrive every 500 ms before the 49 s mark.
                        voiceDialog.updateVoiceLevel(mp3Recorder.getVoiceLevel(6));
                        break;
                    case MSG_DISMISS_RECORDING:
                        voiceDialog.dismissDialog();
                        break;
                    case MSG_RECORDING_COUNTDOWN:
                        voiceDialog.showCountdown(String.valueOf(msg.arg1));
                        break;
                    case MSG_STOP_RECORDING:
                        // Ignores repeated stop messages from the timer loop, and a stop that
                        // arrives after the finger was already lifted.
                        if (recording) {
                            // Resetting first sets recording to false, which ends the timer loop.
                            // It also clears permissionGranted, so the later finger lift only
                            // resets again instead of reporting a second result.
                            resetRecording();
                            voiceDialog.dismissDialog();
                            mp3Recorder.stop();
                            Logger.info(TAG, "record finish!!!");
                            if (finishListener != null) {
                                // The timed stop reports the 59 s cap as the duration rather than
                                // the counted recordTime.
                                finishListener.onRecordFinished(59.0f, mp3Recorder.getFilePath());
                            }
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        voiceDialog = new VoiceDialog(context);
        String dir = context.getFilesDir().getAbsolutePath() + "/mkv_voice";
        Logger.debug(TAG, "voice dir=" + dir);
        mp3Recorder = MP3Recorder.getInstance(dir);
        // The recorder's start callback is the only sender of MSG_START_RECORDING, so the dialog
        // and the timer wait for the recorder's start report.
        mp3Recorder.setRecordListener(new MP3Recorder.RecordListener() {
            @Override
            public void onRecordStart() {
                handler.sendEmptyMessage(MSG_START_RECORDING);
            }
        });

        // Recording starts on a long press, not on touch-down. Without the permission, the
        // listener posts an event asking for it and consumes the press; with the permission, it
        // returns false.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (PermissionChecker.checkSelfPermission(AppContext.getInstance().getContext(), recordAudioPermission) == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    mp3Recorder.start();
                    return false;
                }
                EventBus.getInstance().post(new Event("event_request_audio_permission"));
                return true;
            }
        });
    }

    /**
     * 设置audioRecord
     *
     * @param audioRecorder audio is ok for recording
     */
    public void setAudioRecorder(int audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    /**
     * 设置录音完成回调接口
     *
     * @param finishListener 录音完成回调
     */
    public void setFinishRecorderCallBack(RecordFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch-down only changes the button's look, because the long press starts the recorder.
        // Every path still hands the event to the superclass, which is where long-press detection
        // happens.
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                setState(STATE_RECORDING);
                break;
            case MotionEvent.ACTION_MOVE:
                // Cancelling by dragging is offered only after the handler has marked the
                // recording as started.
                if (recording) {
                    if (isOutOfBounds(x, y)) {
                        setState(STATE_WANT_CANCEL);
                    } else {
                        setState(STATE_RECORDING);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Without permission no recorder was started in this gesture, so there is nothing
                // to stop or cancel; this also covers the lift that follows an automatic 59 s
                // stop.
                if (!permissionGranted) {
                    resetRecording();
                    return super.onTouchEvent(event);
                }
                // 如果没有录到音
                if (!recording || recordTime < 0.6f) {
                    // recordTime grows in 0.5 s steps, so a value below 0.6 means at most one
                    // tick. The take is discarded, and the too-short dialog stays up for one
                    // second before the delayed dismiss.
                    voiceDialog.showTooShort();
                    mp3Recorder.cancel();
                    handler.sendEmptyMessageDelayed(MSG_DISMISS_RECORDING, 1000);
                } else if (state == STATE_RECORDING) {    // 正常录制结束
                    voiceDialog.dismissDialog();
                    mp3Recorder.stop();
                    if (finishListener != null) {
                        // Reports the counted seconds, e.g. 12.5 after 25 timer ticks.
                        finishListener.onRecordFinished(recordTime, mp3Recorder.getFilePath());
                    }
                } else if (state == STATE_WANT_CANCEL) {  // 取消
                    voiceDialog.dismissDialog();
                    mp3Recorder.cancel();
                }
                // Runs on every lift that had permission; clearing recording here stops the timer
                // loop.
                resetRecording();
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture was taken away (a parent view or the system): the recording is given up.
                if (permissionGranted) {
                    voiceDialog.dismissDialog();
                    mp3Recorder.cancel();
                }
                resetRecording();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 重置录音状态、恢复到初始状态
     */
    private void resetRecording() {
        recording = false;
        recordTime = 0;
        permissionGranted = false;
        setState(STATE_NORMAL);
    }

    /**
     * view的区域判定，判定当前触摸点是否在有效控件内
     *
     * @param x 当前触摸点 x 坐标
     * @param y 当前触摸点 y 坐标
     * @return 触摸点是否越界
     */
    private boolean isOutOfBounds(int x, int y) {
        // The x range is the exact width, while y allows 50 px of slack above and below. For
        // example, with a height of 100, y = -60 counts as out and y = 140 counts as in.
        return x < 0
                || x > getWidth()
                || y < -50
                || y > getHeight() + 50;
    }

    /**
     * 设置按钮状态
     *
     * @param state The button state
     */
    private void setState(int state) {
        // Acting only on a real change keeps repeated move events from resetting the background,
        // text and dialog.
        if (this.state != state) {
            this.state = state;
            switch (state) {
                case STATE_NORMAL:
                    setBackgroundResource(R.drawable.btn_recorder_normal);
                    setText(R.string.str_recorder_normal);
                    break;
                case STATE_RECORDING:
                    setBackgroundResource(R.drawable.btn_recorder_recording);
                    setText(R.string.str_recorder_recording);
                    // On touch-down the recorder has not reported its start yet, so the dialog is
                    // updated only when coming back from the cancel state.
                    if (recording) { // 已经开始录音
                        voiceDialog.showRecording();
                    }
                    break;
                case STATE_WANT_CANCEL:
                    setBackgroundResource(R.drawable.btn_recorder_recording);
                    voiceDialog.showWantCancel();
                    setText(R.string.str_recorder_want_cancel);
                    break;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When a left compound drawable is set, the canvas shifts right by half the space not
        // taken by icon, padding and text, with the icon size read from its intrinsic height. For
        // example, width 300, text 100, icon 40 and padding 10 give a shift of 75.
        Drawable[] drawables = this.getCompoundDrawables();
        if (drawables != null) {
            Drawable drawable = drawables[0];
            if (drawable != null) {
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth = drawable.getIntrinsicHeight();
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }
}
