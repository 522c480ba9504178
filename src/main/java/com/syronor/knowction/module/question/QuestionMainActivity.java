/*
 * Full-screen screen for starting a question. It shows a Camera1 preview on a CameraPreview
 * surface, and a capture hands the JPEG bytes and a computed rotation to PhotoEditFragment. It can
 * instead go to a gallery picker and then EditPhotoActivity, or to TextQuestionActivity, and it
 * finishes when either of those returns RESULT_OK. The camera is opened once the surface exists,
 * reopened in onResume after a release, and released in onStop. The previewing flag gates
 * takePicture, and DeviceOrientationListener keeps tracking device rotation so the capture
 * rotation matches how the phone was held. cameraId and imageParams are kept across recreation
 * through the saved state.
 */
package com.syronor.knowction.module.question;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.camera.CameraPreview;
import com.syronor.knowction.camera.ImageParameters;
import com.syronor.knowction.module.question.presenter.questioner.EditPhotoActivity;
import com.syronor.knowction.module.question.presenter.questioner.PhotoEditFragment;
import com.syronor.knowction.module.question.presenter.questioner.TextQuestionActivity;

import java.io.IOException;
import java.util.List;

public class QuestionMainActivity extends BaseActivity implements Camera.PictureCallback, SurfaceHolder.Callback {

    /**
     * Request code for the gallery pick. The text screen uses 10002 and the photo editor 10003,
     * both checked in onActivityResult.
     */
    private final int galleryRequestCode = 100;

    private CameraPreview cameraPreview;
    private ImageParameters imageParams;
    private int cameraId;

    /**
     * True from a successful startPreview until a capture begins or the preview stops. takePicture
     * refuses to run while it is false.
     */
    private boolean previewing = false;

    /**
     * Toggled by the flash icon and cleared in onStop. applyCameraParameters turns it into torch
     * or off.
     */
    boolean flashOn;

    public boolean stopped = false;

    private String logTag = "QuestionMainActivity";

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private DeviceOrientationListener orientationListener;


    @Override
    protected void initLayout() {
        // Window features must be requested before setContentView, so these run first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_question_main);
    }

    @Override
    protected void initViews() {

        orientationListener = new DeviceOrientationListener(this);

        // 从这里开始使用Camera1

        cameraPreview = (CameraPreview) findViewById(R.id.camera_preview_view);
        // Registers this activity for surface callbacks, because setPreviewDisplay needs the
        // holder that surfaceCreated supplies.
        cameraPreview.getHolder().addCallback(this);

        findViewById(R.id.flash_icon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                flashOn = !flashOn;
                applyCameraParameters();
            }
        });

        applyCameraParameters();

        findViewById(R.id.btn_exit_question_editing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.iv_question_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture(QuestionMainActivity.this);
            }
        });

        findViewById(R.id.iv_question_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // When no app can handle the pick, the exception is caught and the tap simply
                    // does nothing.
                    startActivityForResult(intent, galleryRequestCode);
                } catch (ActivityNotFoundException e) {
                }

            }
        });

        findViewById(R.id.iv_question_way_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuestionMainActivity.this, TextQuestionActivity.class);
                startActivityForResult(intent, 10002);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery branch runs whenever data is present, whatever the result code. The picked
        // Uri goes to the editor as a Parcelable extra.
        if (requestCode == galleryRequestCode && data != null) {
            Uri uri = data.getData();

            Intent intent = new Intent(this, EditPhotoActivity.class);
            intent.putExtra("key_image_uri", uri);

            startActivityForResult(intent, 10003);

        } else if ((resultCode == Activity.RESULT_OK && requestCode == 10002)) {
            finish();
        } else if ((resultCode == Activity.RESULT_OK && requestCode == 10003)) {
            finish();
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        // On restore, portrait is refreshed from the current configuration rather than the saved
        // value, because the activity may come back in a different orientation.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // On first launch the camera ID comes from getDefaultCameraId; on restore the saved ID and
        // parameters are reused.
        if (savedInstanceState == null) {
            cameraId = getDefaultCameraId();

            imageParams = new ImageParameters();
            imageParams.portrait = isPortrait;
        } else {
            cameraId = savedInstanceState.getInt("camera_id");

            imageParams = savedInstanceState.getParcelable("image_info");
            if(imageParams != null)
                imageParams.portrait = isPortrait;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        orientationListener.enable();

        // Reopens only when the camera was released, for example by onStop, so a camera already
        // opened is left alone.
        if (camera == null) {
            restartCamera();
        }
        stopped = false;
    }

    @Override
    public void onStop() {
        orientationListener.disable();
        releaseCamera();

        // The flash state is cleared so the next session starts with the torch off and the icon
        // unselected.
        flashOn = false;
        applyCameraParameters();

        stopped = true;
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("camera_id", cameraId);
        // ImageParameters is Parcelable, which lets it go into the bundle and come back in
        // initData.
        outState.putParcelable("image_info", imageParams);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        // The rotation comes from the orientation listener. The fragment replaces the edit
        // container and joins the back stack so that Back returns to the camera.
        // setPreviewing(true) allows another capture afterwards.
        int rotate = getPictureRotation();
        Logger.debug("PhotoQuestion", "Rotate Picture by: " + rotate);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.photo_edit_container, PhotoEditFragment.newInstance(data, rotate), "PhotoEditFragment")
                .addToBackStack("PhotoEditFragment")
                .commit();
        setPreviewing(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Stores the holder first because startPreview attaches the preview to it.
        openCameraDevice(cameraId);
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void takePicture(Camera.PictureCallback callback) {
        // Clearing previewing before the call makes repeated taps do nothing until onPictureTaken
        // sets it again.
        if (camera != null && previewing) {
            setPreviewing(false);

            // Captures the device rotation at the moment of the shot.
            orientationListener.snapshotOrientation();

            // Passes no shutter, raw or postview callbacks; only the JPEG callback receives data.
            camera.takePicture(null, null, null, callback);
        }
    }

    /**
     * The sensor's mount angle is combined with the device rotation, mirrored for the front
     * camera. A back camera at 90 held upright (0) gives 90. A front camera at 270 with the device
     * at 90 gives (270 - 90 + 360) % 360 = 180.
     */
    public int getPictureRotation() {
        int orientation = orientationListener.getSnapshotRotation();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation - orientation + 360) % 360;
        } else { // back-facing camera
            rotation = (info.orientation + orientation) % 360;
        }

        return rotation;
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    private void openCameraDevice(int cameraId) {
        try {
            // On failure the error is logged and camera stays null, so the later steps that check
            // for null skip their work.
            camera = Camera.open(cameraId);
            cameraPreview.setCamera(camera);

        } catch (Exception e) {
            Logger.debug(logTag, "Can't open camera with id " + cameraId);
            e.printStackTrace();
        }
    }

    public void setBottomBarVisible(boolean visible) {
        View bottomBar = findViewById(R.id.layout_bottom);
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void restartCamera() {
        // Releases first so the device is not opened twice.
        releaseCamera();
        openCameraDevice(cameraId);
        startPreview();
    }

    public void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release, and the field is nulled so other methods see
            // that no camera is held.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera != null) {
            // Orientation and parameters are applied before the preview is attached and started.
            updateDisplayOrientation();
            applyCameraParameters();

            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                setPreviewing(true);
                setFocusReady(true);
            } catch (IOException e) {
                Logger.debug(logTag, "Can't start camera preview due to IOException " + e);
                e.printStackTrace();
            }
        }
    }

    private void stopPreview() {
        setPreviewing(false);
        setFocusReady(false);
        // Detaches the camera from the view and stops its sensor listener, the counterpart to the
        // registration in applyCameraParameters.
        if (camera != null) {
            camera.stopPreview();
            cameraPreview.setCamera(null);
            cameraPreview.unregisterSensorListener();
        }
    }

    private void setFocusReady(boolean ready) {
        if (cameraPreview != null) {
            cameraPreview.setIsFocusReady(ready);
        }
    }

    /**
     * Converts display rotation into the camera's display orientation. Back camera at 90, display
     * at 0: (90 - 0 + 360) % 360 = 90. Front camera at 270, display at 0: (270 + 0) % 360 = 270,
     * then mirrored to (360 - 270) % 360 = 90.
     */
    private void updateDisplayOrientation() {

        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // See android.hardware.Camera.setDisplayOrientation for documentation.
        Display display = getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror.
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        // Stored in imageParams so the values go into the saved instance state.
        imageParams.displayOrientation = result;
        imageParams.screenRotation = degrees;

        if (camera != null) {
            camera.setDisplayOrientation(imageParams.displayOrientation);
        }
    }

    private void applyCameraParameters() {
        if (camera != null) {
            // Preview and picture both use the largest supported size, with JPEG quality 100.
            // Continuous-picture focus is preferred, auto focus is the fallback, and otherwise the
            // focus mode is left as it is.
            Camera.Parameters params = camera.getParameters();

            Camera.Size optimalPreviewSize = getOptimalPreviewSize(params);
            Camera.Size optimalPictureSize = getOptimalPictureSize(params);

            params.setPictureFormat(ImageFormat.JPEG);
            if (optimalPreviewSize != null) {
                params.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
            }
            if (optimalPictureSize != null) {
                params.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
            }
            params.setJpegQuality(100);

            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // Torch mode keeps the light on the whole time rather than firing only at capture.
            params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);

            ((ImageView)findViewById(R.id.flash_icon)).setSelected(flashOn);
            camera.setParameters(params);
            // Registers the preview's sensor listener each time parameters are applied;
            // stopPreview unregisters it.
            cameraPreview.registerSensorListener();
        }
    }

    private Camera.Size getOptimalPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        return pickSize(sizes, 640);
    }

    private Camera.Size getOptimalPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        return pickSize(sizes, 1280);
    }

    // Picks the largest size by area; the target width is not used.
    private Camera.Size pickSize(List<Camera.Size> sizes, int targetWidth) {
        Camera.Size optimalSize = null;

        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // A size replaces the current pick only when its area is strictly larger.
                // 1920×1080 (2,073,600) beats 1280×720 (921,600), and a tie keeps the earlier
                // entry.
                if (optimalSize == null || (optimalSize.width * optimalSize.height < size.width * size.height)) {
                    optimalSize = size;
                }
            }
        }
        return optimalSize;

    }

    private int getDefaultCameraId() {
        return 0;
    }


    /**
     * Turns raw sensor angles into steps of 0, 90, 180 or 270. snapshotRotation holds the value
     * captured for a shot, while currentRotation keeps updating.
     */
    static class DeviceOrientationListener extends OrientationEventListener {

        private int snapshotRotation;
        private int currentRotation;

        public DeviceOrientationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings, such as a device lying flat, are ignored, so the last known
            // rotation is kept.
            if (orientation != ORIENTATION_UNKNOWN) {
                currentRotation = quantizeOrientation(orientation);
            }
        }

        private int quantizeOrientation(int orientation) {
            // 46–135 gives 90, 136–225 gives 180, 226–315 gives 270, and everything else (316–359
            // and 0–45) gives 0. For example, 100 gives 90 and 350 gives 0.
            if (orientation <= 315 && orientation > 45) {
                if (orientation > 45 && orientation <= 135) {
                    return 90;
                } else if (orientation > 135 && orientation <= 225) {
                    return 180;
                } else if (orientation > 225 && orientation <= 315) {
                    return 270;
                } else {
                    throw new RuntimeException("The physics as we know them are no more. Watch out for anomalies.");
                }
            } else {
                return 0;
            }
        }

        public void snapshotOrientation() {
            snapshotRotation = currentRotation;
        }

        public int getSnapshotRotation() {
            // Takes a fresh snapshot before returning, so the result is the rotation at the time
            // of this call.
            snapshotOrientation();
            return snapshotRotation;
        }

    }
}
