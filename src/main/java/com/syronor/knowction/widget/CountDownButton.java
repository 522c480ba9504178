/*
 * A button that shows a seconds countdown while disabled and re-enables itself when the countdown
 * runs out. setEnabled(false) calls tick. Each tick shows the current value and posts a message
 * one second later through a handler that holds only a weak reference to the button.
 * setEnabled(true) removes pending ticks and restores the text captured after inflation, and
 * setStartTime and getCurrentTime let a caller save and resume a countdown in progress.
 */
package com.syronor.knowction.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.syronor.knowction.LoginPreferences;

import java.lang.ref.WeakReference;

/**
 * 倒计时按钮
 * <p>
 * <p>
 * 期望行为:
 * 可将控件置为不可用状态并按照预设时长以秒为单位递减,
 * 在递减结束后,可使控件恢复到可用状态。
 * <p>
 * 实现说明:
 * 利用 Handler 发送延迟消息来实现
 * setEnabled -> tick -> tick ... -> stop
 */

public class CountDownButton extends AppCompatButton {

    private String originalText;

    private int countDown = LoginPreferences.codeIntervalSeconds;

    private CountDownHandler handler;

    public CountDownButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new CountDownHandler(this);
    }

    public CountDownButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        originalText = this.getText().toString();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            tick();
        } else {
            reset();
        }
    }

    /**
     * 倒计时
     */
    private void tick() {
        // Shows the value, then decrements it. With an interval of 3, the text goes (3s), (2s),
        // (1s); the third tick brings countDown to 0 and re-enables the button at once, which puts
        // the original text back.
        setText("(" + (countDown--) + "s)");
        if (countDown <= 0) {
            setEnabled(true);
        } else {
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * 重置状态
     */
    private void reset() {
        handler.removeMessages(1);
        countDown = LoginPreferences.codeIntervalSeconds;
        setText(originalText);
    }

    /**
     * 设置或恢复倒计时
     *
     * @param startTime 起始值
     */
    public void setStartTime(int startTime) {
        // Resumes from a saved remaining time, disabled as any countdown runs; 0 or less just leaves
        // the button enabled and reset.
        if (startTime > 0) {
            countDown = startTime;
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }

    public int getCurrentTime() {
        // After a reset, countDown equals the full interval, so that value reads as idle and
        // returns 0. While running, the first tick has already lowered it.
        if (countDown > 0 && countDown != LoginPreferences.codeIntervalSeconds) {
            return countDown;
        }
        return 0;
    }

    static class CountDownHandler extends Handler {

        private WeakReference<CountDownButton> ownerRef;

        CountDownHandler(CountDownButton owner) {
            // Bound to the main looper so that tick runs on the UI thread. The weak reference
            // means a pending message does not keep a discarded button alive.
            super(Looper.getMainLooper());
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                CountDownButton ownerObj = ownerRef.get();
                if (ownerObj != null) {
                    ownerObj.tick();
                }
            }
        }
    }
}
