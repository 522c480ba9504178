/*
 * Shows a live preview from camera 0 on a CameraPreview surface, lets the user cycle the flash
 * mode and take a picture, then swaps in EditSavePhotoFragment on the back stack. The camera is
 * opened in onResume and released in onPause, while the surface arrives through SurfaceHolder
 * callbacks. startPreview is called from both paths and only proceeds once camera and
 * surfaceHolder are both set, so the order of those two events doesn't matter. The flash choice is
 * read from FlashModePrefs when the view is created and written back on every pause.
 * imageParameters gathers orientation and top-bar size and goes along with the picture bytes.
 */
package com.syronor.knowction.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronor.knowction.FlashModePrefs;
import com.syronor.knowction.Logger;
import com.syronor.knowction.R;

import java.io.IOException;
import java.util.List;

/**
 * 拍照Fragment: preview of the back camera with a flash switch and a shutter. The picture goes to
 * EditSavePhotoFragment, which Back pops to return here.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PictureCallback {

    public static final String TAG = CameraFragment.class.getSimpleName();

    // The flash button steps through these in turn.
    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};
    /**
     * Parallel to FLASH_MODES: the label at index i names the mode at index i, so both arrays must
     * keep the same order and length.
     */
    private static final int[] FLASH_LABELS = {R.string.flash_auto, R.string.flash_on, R.string.flash_off};

    private Camera camera;
    private CameraPreview preview;
    private SurfaceHolder surfaceHolder;
    private View topBar;
    private TextView flashButton;
    /**
     * The user's chosen mode, kept while no camera is open so onResume can apply it again to the
     * newly opened camera.
     */
    private String flashMode;
    /**
     * True only between a successful startPreview and the next picture or pause; takePicture
     * checks it, so taps while a picture is in progress are ignored.
     */
    private boolean previewing;
    /**
     * One instance reused for every capture; its fields are overwritten before each picture and it
     * is passed to EditSavePhotoFragment with the bytes.
     */
    private final ImageParameters imageParameters = new ImageParameters();

    public static Fragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preview = (CameraPreview) view.findViewById(R.id.camera_preview_view);
        preview.getHolder().addCallback(this);
        topBar = view.findViewById(R.id.camera_top_bar);
        flashButton = (TextView) view.findViewById(R.id.btn_flash);
        flashMode = FlashModePrefs.getFlashMode(getActivity());
        // The camera is still null here because it opens in onResume, so this call only sets the
        // button label.
        setFlashMode(flashMode);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the next mode and wraps around: from off at index 2, (2 + 1) % 3 = 0
                // gives auto.
                setFlashMode(FLASH_MODES[(flashIndex() + 1) % FLASH_MODES.length]);
            }
        });
        view.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            camera = Camera.open(0);
        } catch (RuntimeException e) { // no camera, or another app holds it
            Logger.logException(e);
            // Returning leaves camera null, so startPreview, the camera branch of setFlashMode,
            // takePicture and onPause all skip their camera work.
            return;
        }
        preview.setCamera(camera);
        // A newly opened Camera starts with default parameters, so the saved mode is applied
        // again.
        setFlashMode(flashMode);
        // Does nothing yet if the surface isn't created; surfaceCreated then starts the preview.
        startPreview();
    }

    @Override
    public void onPause() {
        if (camera != null) {
            // With previewing false and camera null below, takePicture does nothing until the next
            // onResume.
            previewing = false;
            preview.setIsFocusReady(false);
            preview.unregisterSensorListener();
            preview.setCamera(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Saved even when no camera could be opened, so the chosen mode carries over to the next
        // visit.
        FlashModePrefs.setFlashMode(getActivity(), flashMode);
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Covers the case where onResume opened the camera before the surface existed.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing it makes any later startPreview wait for the next surfaceCreated.
        surfaceHolder = null;
    }

    /**
     * Starts once both the camera and the surface exist, whichever comes last.
     */
    private void startPreview() {
        if (camera == null || surfaceHolder == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // Surface.ROTATION_0..270 are 0..3.
        imageParameters.screenRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        // With a sensor orientation of 90 in natural portrait, (90 - 0 + 360) % 360 = 90; with the
        // screen turned to ROTATION_90, (90 - 90 + 360) % 360 = 0. Adding 360 keeps the value
        // non-negative before the modulo.
        imageParameters.displayOrientation = (info.orientation - imageParameters.screenRotation + 360) % 360;
        camera.setDisplayOrientation(imageParameters.displayOrientation);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // Set only after startPreview succeeds; after an IOException the flag stays false and
            // takePicture refuses to shoot.
            previewing = true;
            preview.setIsFocusReady(true);
            preview.registerSensorListener();
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Linear search for flashMode; a null or unrecognised saved value gives index 0, so the button
     * shows auto.
     */
    private int flashIndex() {
        for (int i = 0; i < FLASH_MODES.length; i++) {
            if (FLASH_MODES[i].equals(flashMode)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows the mode on the button and gives it to the camera if the camera has that mode.
     */
    private void setFlashMode(String mode) {
        flashMode = mode;
        flashButton.setText(FLASH_LABELS[flashIndex()]);
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // getSupportedFlashModes returns null on cameras without a flash; an unsupported mode
            // still changes the label but leaves the camera parameters as they were.
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    private void takePicture() {
        if (camera != null && previewing) {
            // Cleared at once so repeated taps during capture start no second takePicture;
            // startPreview is the only place that sets it true again.
            previewing = false;
            // The crop screen gives its own top bar this size, so the picture stays where it was.
            imageParameters.width = topBar.getWidth();
            imageParameters.height = topBar.getHeight();
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, this);
        }
    }

    /**
     * The transaction is added to the back stack, so Back removes the edit screen and this
     * fragment resumes, opening the camera and restarting the preview.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The back camera's picture needs the preview's turn to stand upright.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, EditSavePhotoFragment.newInstanceFromBytes(data,
                        imageParameters.displayOrientation, imageParameters), EditSavePhotoFragment.TAG)
                .addToBackStack(null)
                .commit();
    }
}
