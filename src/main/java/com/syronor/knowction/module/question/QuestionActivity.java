/*
 * Runs the question-composing screen: a camera preview behind a two-page pager, where page 0
 * builds a text question and page 1 a photo question, starting on page 1. The activity owns the
 * single Camera. onResume and surfaceCreated open it and start the preview, onStop stops and
 * releases it, and onSaveInstanceState keeps the camera id, flash mode and image parameters for
 * recreation. Fragments call takePicture and getPictureRotation, which rely on
 * CameraOrientationListener's rounded device tilt.
 */
package com.syronor.knowction.module.question;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.syronor.knowction.FlashModePrefs;
import com.syronor.knowction.Logger;
import com.syronor.knowction.R;
import com.syronor.knowction.ScreenUtils;
import com.syronor.knowction.base.BaseActivity;
import com.syronor.knowction.camera.CameraPreview;
import com.syronor.knowction.camera.ImageParameters;
import com.syronor.knowction.module.question.presenter.questioner.PhotoQuestionFragment;
import com.syronor.knowction.module.question.presenter.questioner.TextQuestionFragment;

import java.io.IOException;
import java.util.List;

public class QuestionActivity extends BaseActivity implements SurfaceHolder.Callback {

  private ViewPager viewPager;
  private ConstraintLayout editingLayout;
  /**
   * Both sets are cloned from the editing layout's starting constraints, so applying
   * overlayEditorHelper puts those constraints back.
   */
  private ConstraintSet pageEditorHelper, overlayEditorHelper;
  private CameraPreview cameraPreview;
  private SurfaceHolder surfaceHolder;
  private Camera camera;
  private ImageParameters imageParameters;
  private CameraOrientationListener orientationListener;
  /**
   * True only between a successful startPreview and the next takePicture or stopPreview;
   * takePicture checks it.
   */
  private boolean previewing = false;
  /**
   * Set in onStop and cleared in onResume; it is public, so code outside the activity can read it.
   */
  public boolean stopped = false;
  private int cameraId;
  private String flashMode;
  private String logTag = "QuestionActivity";

  @Override protected void initLayout() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    setContentView(R.layout.activity_question);
  }

  @Override protected void initViews() {
    orientationListener = new CameraOrientationListener(this);
    cameraPreview = (CameraPreview) findViewById(R.id.camera_preview_view);
    cameraPreview.getHolder().addCallback(this);
    configureCameraParameters();
    viewPager = (ViewPager) findViewById(R.id.vp_content);
    editingLayout = (ConstraintLayout) findViewById(R.id.layout_editing_question);
    pageEditorHelper = new ConstraintSet();
    overlayEditorHelper = new ConstraintSet();
    pageEditorHelper.clone(editingLayout);
    overlayEditorHelper.clone(editingLayout);

    findViewById(R.id.btn_exit_question_editing).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });

    initPager();
  }

  private void initPager() {
    viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager()));
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override public void onPageSelected(final int position) {
        Logger.info("Question", "page position=" + position);
        updatePageLabels(position);

        // Page 0 is the text page: the keyboard is toggled 300 ms later through a Handler on the
        // current looper. Other pages restore the cloned constraints and hide the keyboard.
        if (position == 0) {
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              InputMethodManager inputMethodManager =
                  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
          }, 300);
        } else {
          if (overlayEditorHelper != null) {
            overlayEditorHelper.applyTo(editingLayout);
          }
          hideSoftInput();
        }
      }
    });

    // The listener is added first, so moving from the initial page 0 to page 1 here runs it once
    // and sets the photo-page labels.
    viewPager.setCurrentItem(1);
    viewPager.setPageTransformer(true, new DepthPageTransformer());
  }

  @Override protected void initData(Bundle savedInstanceState) {
    boolean isPortrait =
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    // A fresh start takes camera 0 and the stored flash mode, and a recreation reads the three
    // values saved in onSaveInstanceState. Portrait is recomputed either way because the
    // configuration may differ from the one at save time.
    if (savedInstanceState == null) {
      cameraId = getDefaultCameraId();
      flashMode = FlashModePrefs.getFlashMode(this);
      imageParameters = new ImageParameters();
      imageParameters.portrait = isPortrait;
    } else {
      cameraId = savedInstanceState.getInt("camera_id");
      flashMode = savedInstanceState.getString("flash_mode");
      imageParameters = savedInstanceState.getParcelable("image_info");

      if (imageParameters != null) {
        imageParameters.portrait = isPortrait;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    orientationListener.enable();
    // camera is null after onStop released it, so returning from the background reopens the device
    // and restarts the preview.
    if (camera == null) {
      restartCamera();
    }
    stopped = false;
  }

  @Override
  public void onStop() {
    orientationListener.disable();
    // The camera is released on every stop, and the flash mode is stored so a later fresh start
    // reads it back.
    releaseCamera();
    FlashModePrefs.setFlashMode(this, flashMode);
    stopped = true;
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("camera_id", cameraId);
    outState.putString("flash_mode", flashMode);
    outState.putParcelable("image_info", imageParameters);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The holder is kept because startPreview passes it to setPreviewDisplay on every later
    // restart.
    surfaceHolder = holder;
    openCameraDevice(cameraId);
    startPreview();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {}

  public void takePicture(Camera.PictureCallback callback) {
    // Calls made while no preview is running are ignored. previewing is cleared before the
    // capture, so another call cannot start a second capture until the preview restarts. The
    // rounded tilt is snapshotted at this moment.
    if (camera != null && previewing) {
      setPreviewing(false);
      orientationListener.snapshotOrientation();
      camera.takePicture(null, null, null, callback);
    }
  }

  /**
   * Combines the sensor's mounting angle with the rounded tilt, subtracting for the mirrored front
   * camera: back at 90 tilted 90 gives (90 + 90) % 360 = 180, and front at 270 tilted 90 gives
   * (270 - 90 + 360) % 360 = 180. getLastOrientation snapshots again, so the tilt used is the one
   * at the time of this call.
   */
  public int getPictureRotation() {
    int orientation = orientationListener.getLastOrientation();
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int rotation;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      rotation = (info.orientation - orientation + 360) % 360;
    } else {
      rotation = (info.orientation + orientation) % 360;
    }
    return rotation;
  }

  public void setPreviewing(boolean previewing) {
    this.previewing = previewing;
  }

  /**
   * Page 0 hides the text label and shows the photo label, and other pages do the reverse. The
   * current-page label reads the photo string only on page 1.
   */
  private void updatePageLabels(int position) {
    findViewById(R.id.tv_text_label).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
    findViewById(R.id.tv_photo_label).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    ((TextView)findViewById(R.id.tv_curr_page_label)).setText(position == 1 ? R.string.question_photo : R.string.question_text);
  }


  //-------------------------------------Camera---------------------------------------------------

  private void openCameraDevice(int id) {
    try {
      // Camera.open throws if the id is invalid or the device is busy. The error is only logged
      // and camera keeps its previous value; startPreview does nothing if that value is null.
      camera = Camera.open(id);
      cameraPreview.setCamera(camera);
    } catch (Exception e) {
      Logger.debug(logTag, "Can't open camera with id " + id);
      e.printStackTrace();
    }
  }

  public void restartCamera() {
    releaseCamera();
    openCameraDevice(cameraId);
    startPreview();
  }

  public void releaseCamera() {
    if (camera != null) {
      // stopPreview also detaches the camera from the preview view and unregisters the sensor
      // listener that configureCameraParameters registered.
      stopPreview();
      camera.release();
      camera = null;
    }
  }

  private void startPreview() {
    if (camera != null) {
      // Orientation and parameters are set before the surface is attached and the preview started.
      // Previewing and focus readiness turn on only if no IOException was thrown.
      setCameraDisplayOrientation();
      configureCameraParameters();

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
    if (camera != null) {
      camera.stopPreview();
      cameraPreview.setCamera(null);
      cameraPreview.unregisterSensorListener();
    }
  }

  private void setFocusReady(boolean isFocusReady) {
    if (cameraPreview != null) {
      cameraPreview.setIsFocusReady(isFocusReady);
    }
  }

  private void setCameraDisplayOrientation() {
    android.hardware.Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);

    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {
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

    int displayOrientation;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // The front camera's sum is negated to undo the mirror. A front sensor at 270 on an
      // unrotated display gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90. A back sensor
      // at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0.
      displayOrientation = (info.orientation + degrees) % 360;
      displayOrientation = (360 - displayOrientation) % 360;
    } else {
      displayOrientation = (info.orientation - degrees + 360) % 360;
    }

    imageParameters.displayOrientation = displayOrientation;
    imageParameters.screenRotation = degrees;

    if (camera != null) {
      camera.setDisplayOrientation(imageParameters.displayOrientation);
    }
  }

  private void configureCameraParameters() {
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();

      Camera.Size previewSize = choosePreviewSize(parameters);
      Camera.Size pictureSize = choosePictureSize(parameters);

      parameters.setPictureFormat(ImageFormat.JPEG);
      parameters.setPreviewSize(previewSize.width, previewSize.height);
      parameters.setPictureSize(pictureSize.width, pictureSize.height);
      parameters.setJpegQuality(100);

      // Continuous-picture focus is preferred and auto focus is the fallback; if neither is
      // supported, the camera's current focus mode stays.
      if (parameters.getSupportedFocusModes().contains(
          Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      }

      camera.setParameters(parameters);
      cameraPreview.registerSensorListener();
    }
  }

  /**
   * Tracks the device tilt rounded to a quarter turn; takePicture and getPictureRotation read it
   * through snapshotOrientation.
   */
  static class CameraOrientationListener extends OrientationEventListener {
    private int lastOrientation;
    private int roundedOrientation;

    public CameraOrientationListener(Context context) {
      super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onOrientationChanged(int orientation) {
      // Unknown readings, such as with the device lying flat, are skipped, so the last known
      // quarter turn stays.
      if (orientation != ORIENTATION_UNKNOWN) {
        roundedOrientation = roundOrientation(orientation);
      }
    }

    private int roundOrientation(int orientation) {
      int roundedOrientation = 0;
      // Each 90-degree bucket is centered on its quarter turn: 100 becomes 90, 200 becomes 180,
      // and 330 becomes 0.
      if (orientation <= 45 || orientation > 315) {
        roundedOrientation = 0;
      } else if (orientation <= 135) {
        roundedOrientation = 90;
      } else if (orientation <= 225) {
        roundedOrientation = 180;
      } else if (orientation <= 315) {
        roundedOrientation = 270;
      } else {
        throw new RuntimeException(
            "The physics as we know them are no more. Watch out for anomalies.");
      }
      return roundedOrientation;
    }

    public void snapshotOrientation() {
      lastOrientation = roundedOrientation;
    }

    public int getLastOrientation() {
      snapshotOrientation();
      return lastOrientation;
    }
  }

  private Camera.Size choosePreviewSize(Camera.Parameters parameters) {
    List<Camera.Size> frameSizes = parameters.getSupportedPreviewSizes();
    final int MAX_PREVIEW_PIXELS = 640;
    return findBestSize(frameSizes, MAX_PREVIEW_PIXELS);
  }

  private Camera.Size choosePictureSize(Camera.Parameters parameters) {
    List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
    final int MAX_PICTURE_PIXELS = 1280;
    return findBestSize(pictureSizes, MAX_PICTURE_PIXELS);
  }

  // Picks the first size matching the screen's aspect ratio, or falls back to the last one.
  private Camera.Size findBestSize(List<Camera.Size> sizeList, int targetPixels) {
    Camera.Size bestSize = null;

    int screenWidth = ScreenUtils.getScreenWidth();
    int screenHeight = ScreenUtils.getScreenHeight();
    boolean foundSuitableSize = false;
    for (Camera.Size size : sizeList) {
      // Camera sizes are compared with the screen's sides swapped, so a landscape 1280x720 size
      // matches a portrait 1080x1920 screen: 1280 * 1080 and 720 * 1920 both equal 1382400.
      if (size.width * screenWidth == size.height * screenHeight) {
        foundSuitableSize = true;
        bestSize = size;
        break;
      }
    }

    if (!foundSuitableSize) {
      Logger.debug(logTag, "cannot find the best camera size");
      // With no match the last supported size is used; an empty list would make get(-1) throw.
      bestSize = sizeList.get(sizeList.size() - 1);
    }
    return bestSize;
  }

  private int getDefaultCameraId() {
    return 0;
  }

  class QuestionPagerAdapter extends FragmentPagerAdapter {

    QuestionPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      if (position == 0) {
        return TextQuestionFragment.newInstance();
      } else {
        return PhotoQuestionFragment.newInstance();
      }
    }

    @Override
    public int getCount() {
      return 2;
    }
  }

  class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();

      // Pages beyond one width are hidden. A page entering from the right fades in and is shifted
      // left by its offset times the page width, which cancels the pager's slide: at position 0.5
      // on a 1080-pixel page, alpha is 0.5 and translation -540. A page leaving to the left keeps
      // zero translation and slides normally.
      if (position < -1) {
        view.setAlpha(0);
      } else if (position <= 0) {
        view.setAlpha(1 - position);
        view.setTranslationX(0);
      } else if (position <= 1) {
        view.setAlpha(1 - position);
        view.setTranslationX(pageWidth * -position);
      } else {
        view.setAlpha(0);
      }
    }
  }
}
