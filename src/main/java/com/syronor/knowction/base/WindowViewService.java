/*
 * Shows a countdown clock in an overlay window pinned to the bottom of the screen while the
 * service is alive. onCreate builds the window parameters, inflates the view and adds it to the
 * window manager. Each start command with a positive minute count replaces any running timer with
 * a new one, which rewrites the clock text every second and stops the service when time runs out.
 * The static isRunning flag ties the timer to the service's lifetime: onDestroy clears it and
 * removes the overlay, and the timer cancels itself on its next tick once it sees the flag is
 * false.
 */
package com.syronor.knowction.base;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syronor.knowction.R;

public class WindowViewService extends Service {
    private final String tag = getClass().getSimpleName();
    private static boolean isRunning = false;
    private int countDownTime;
    private CountDownTimer countDownTimer;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View windowView;
    private TextView clockView;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(tag,"Create");
        // Order matters: initLayoutParams obtains windowManager and initView creates windowView,
        // and addWindowView needs both.
        initLayoutParams();
        initView();
        addWindowView();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts the service after killing it; asking
        // for redelivery makes it resend the last start intent instead.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }
        int actionCommand = intent.getIntExtra("service_action_command", -1);
        switch (actionCommand) {
            default:
                // Set on every start so that a timer created here keeps running until onDestroy
                // clears the flag.
                isRunning = true;
                countDownTime = intent.getIntExtra("key_count_down_time", 0);
                if(countDownTime>0){
                    // Replacing a live timer without cancelling it would leave two timers writing
                    // to the same clock view.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    long minuteMillis =  60 * 1000;//  60s  一分钟间隔
                    // The extra is in minutes and the timer ticks once a second; for example, 5
                    // gives a total of 300000 ms.
                    countDownTimer = new CountDownTimer(countDownTime*minuteMillis, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (!isRunning) {
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer = null;
                                }
                            } else {
                                // Splits the remaining time into whole minutes and leftover
                                // seconds; for example, 125500 ms gives 2 minutes and 5 seconds.
                                int min = (int) (millisUntilFinished/1000/60);
                                int seconds = (int) ((millisUntilFinished-min*60*1000)/1000);
                                clockView.setText(String.format(getString(R.string.notice_remaining_time),min, seconds));
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            // Stops the service only while it still counts as running, so a timer
                            // that finishes after onDestroy does not stop it a second time.
                            if(isRunning){
                                WindowViewService.this.stopSelf();
                            }
                        }
                    };
                    countDownTimer.start();
                }
                return super.onStartCommand(intent, flags, startId);
        }
    }

    private void addWindowView(){
        windowManager.addView(windowView, layoutParams);
    }

    @SuppressLint("InflateParams")
    private void initView() {
        windowView = LayoutInflater.from(getApplication()).inflate(R.layout.layout_window_view, null);
        clockView = (TextView) windowView.findViewById(R.id.count_down_clock_view);
    }


    private void initLayoutParams() {
        windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE draws the view above ordinary app windows, and FLAG_NOT_FOCUSABLE sends key
        // input to the window underneath.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before the view is removed so that any timer still running cancels itself on its
        // next tick instead of updating a detached view.
        isRunning = false;
        if (windowView!= null) {
            Log.i(tag,"removeView");
            windowManager.removeView(windowView);
        }
        Log.i(tag,"onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
