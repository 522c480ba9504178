/*
 * Draws the camera preview and turns user input into camera settings. A single-finger tap focuses
 * on the touched spot, a pinch steps the zoom up or down, and accelerometer movement starts a
 * fresh autofocus. The owner must hand over a camera through setCamera before touches arrive,
 * because touch and scale handling use it without a null check. The owner also enables tap focus
 * with setIsFocusReady and pairs registerSensorListener with unregisterSensorListener. The static
 * focusAllowed flag is shared with other code: motion sets it false, and a successful autofocus
 * sets it back to true.
 */
package com.syronor.knowction.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Logger;

import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SensorEventListener {

    public static final String tag = CameraPreview.class.getSimpleName();

    private Context context;

    /**
     * Holds the id of the first pointer from ACTION_DOWN and goes back to -1 on ACTION_UP or
     * ACTION_CANCEL.
     */
    private int pointerId = -1;

    private Camera camera;
    private boolean zoomSupported;
    private int maxZoom;
    /**
     * Comes from the truncated pinch scale factor: 1 zooms in, 0 zooms out, and any other value
     * leaves the zoom as it is.
     */
    private int zoomDirection = 1;
    private ScaleGestureDetector scaleDetector;
    private boolean isTouching;
    private float touchDownX;
    private float touchDownY;
    /**
     * While false, lifting a finger does not trigger tap-to-focus.
     */
    private boolean focusReady;
    private Camera.Area focusArea;
    private ArrayList<Camera.Area> focusAreas;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean sensorInitialized = false;

    private float lastX = 0;
    private float lastY=0;
    private float lastZ=0;


    /**
     * Used for motion-triggered focusing; a failed focus leaves focusAllowed false until a later
     * attempt succeeds.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                try {
                    // Clears the finished focus operation; any failure is only logged, and
                    // focusAllowed is still restored.
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    Logger.logException(e);
                }

                focusAllowed = true;
            }
        }
    };

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // Created once with weight 1000 and kept in the single-element focusAreas list;
        // setFocusRect changes its rect in place, so the list always carries the latest tap.
        focusArea = new Camera.Area(new Rect(), 1000);
        focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(focusArea);
        
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager!=null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers without adjusting for the preview aspect ratio.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(width, height);
    }

    public int getViewWidth() {
        return getWidth();
    }

    public int getViewHeight() {
        return getHeight();
    }

    public void setCamera(Camera camera) {
        this.camera = camera;

        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // maxZoom is read only when zoom is supported; otherwise it keeps its previous value.
            zoomSupported = parameters.isZoomSupported();
            if (zoomSupported) {
                maxZoom = parameters.getMaxZoom();
            }
        }
    }

    public void registerSensorListener() {
        if (sensorManager != null&&accelerometer!=null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unregisterSensorListener() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so a pinch changes the zoom even though the
        // switch below ignores the second pointer's movement.
        scaleDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so any focus in progress is cancelled and
                // isTouching is cleared to keep the final lift from counting as a tap.
                camera.cancelAutoFocus();
                isTouching = false;
                break;
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                touchDownX = event.getX();
                touchDownY = event.getY();

                pointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_UP:
                // Focuses at the ACTION_DOWN point rather than where the finger was lifted.
                if (isTouching && focusReady) {
                    focusAtTouch(camera.getParameters());
                }

                pointerId = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                pointerId = -1;
                break;
        }

        // Always consuming the event keeps the gesture's later events, such as ACTION_UP, arriving
        // at this view.
        return true;
    }

    private void applyZoom(Camera.Parameters parameters) {
        int zoom = parameters.getZoom();
        // Moves one zoom step per scale callback and holds the zoom within 0..maxZoom.
        if (zoomDirection == 1) {
            if (zoom < maxZoom) {
                ++zoom;
            }
        } else if (zoomDirection == 0) {
            if (zoom > 0) {
                --zoom;
            }
        }

        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    private void focusAtTouch(Camera.Parameters parameters) {
        boolean focusSet = setFocusRect(touchDownX, touchDownY);
        // A touch near the edge whose 100x100 box would leave the -1000..1000 range is ignored.
        if (!focusSet) {
            return;
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Tap focus runs only on cameras that list FOCUS_MODE_AUTO, and the focus mode is switched
        // to auto before focusing.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            Log.d(tag, "" + focusAreas.size());
            parameters.setFocusAreas(focusAreas);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            // The empty callback means tap focus never restores focusAllowed; only
            // motion-triggered focusing does that.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        }
    }

    public void setIsFocusReady(boolean ready) {
        this.focusReady = ready;
    }

    private boolean setFocusRect(float x, float y) {
        // Camera.Area runs from -1000 to 1000 across the preview, so the touch point is mapped there
        // first. It builds a 100x100 box around the point and accepts it only if every edge lies
        // within -1000..1000. Example: the centre of the view gives left -50, top -50, right 50,
        // bottom 50.
        x = x * 2000 / getWidth() - 1000;
        y = y * 2000 / getHeight() - 1000;
        boolean ret = false;
        int l = (int) (x - 50);
        int r = (int) (x + 50);
        int t = (int) (y - 50);
        int b = (int) (y + 50);

        // For example, a tap 10 px from the left of a 1000 px wide view maps to x = -980, so the
        // left edge -1030 falls outside the range and the box is rejected.
        if (-1000 <= l && l <= 1000 && -1000 <= r && r <= 1000
                && -1000 <= t && t <= 1000 && -1000 <= b && b <= 1000) {
            ret = true;
            focusArea.rect.set(l, t, r, b);
        }

        return ret;
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {}

        @Override public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();

            // Truncation means a factor of 1.05 gives 1 and zooms in, while 0.95 gives 0 and zooms
            // out.
            zoomDirection = (int) scale;
            applyZoom(camera.getParameters());

            return true;
        }
    }


    public static boolean focusAllowed = true;  // 是否允许手动对焦


    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // The first reading only seeds the previous values, so it never counts as movement.
        if(!sensorInitialized) {
             lastX = x;
             lastY = y;
             lastZ = z;
            sensorInitialized = true;
        }


        float deltaX = Math.abs(lastX - x);
        float deltaY = Math.abs(lastY - y);
        float deltaZ = Math.abs(lastZ - z);
        // Each axis is checked on its own, so one reading that moves all three axes by more than
        // 0.5 starts autofocus three times.
        if (deltaX > 0.5) {
            focusAllowed = false;
            setCameraFocus(autoFocusCallback);
        }
        if (deltaY > 0.5) {
            focusAllowed = false;
            setCameraFocus(autoFocusCallback);

        }
        if (deltaZ > 0.5) {
            focusAllowed = false;
            setCameraFocus(autoFocusCallback);
        }

        // 保存新值
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    /**
     * 焦点调整
     */
    public void setCameraFocus(Camera.AutoFocusCallback autoFocusCallback) {
        // Does nothing without a camera or on the device that CommonUtils singles out.
        if(null != camera && !CommonUtils.isSamsungI9500Device()) {
            Camera.Parameters cameraParameters = camera.getParameters();
            String focusMode = cameraParameters.getFocusMode();
            // Restarts focus only in the auto, macro and continuous-video modes; in any other
            // mode, motion changes focusAllowed but starts no focus.
            if(Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode)) {
                try {
                    // An autoFocus failure is logged and not rethrown, so the sensor callback
                    // keeps running.
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
