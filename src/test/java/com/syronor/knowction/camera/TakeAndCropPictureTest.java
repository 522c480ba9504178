/*
 * Covers taking a picture through the picker's camera tile and the permission screen's result. The
 * first test grants storage, asks for the camera permission through the picker, and builds
 * CameraActivity from the started intent. It shoots, cancels back to the preview, and shoots
 * again. It then checks the default crop box and that the saved file has exactly that size. The
 * second test starts RuntimePermissionActivity twice, once with an interrupted request and once
 * after an explanation. The shoot helper must create the preview surfaces before the shutter is
 * pressed.
 */
package com.syronor.knowction.camera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.GridView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.Device;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.crop.CropImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakeAndCropPictureTest {

    /**
     * Used by the permission test and by shoot; the first test builds its activities directly with
     * Robolectric.
     */
    private final Device device = new Device();

    @Test
    public void cameraTileShutterCropBackAndSave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Camera 0 reports a 90 degree sensor orientation, so the 640 x 480 shot comes out as an
        // upright 480 x 640 picture.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Storage is granted in advance, so the picker can fill its grid without asking for it.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);

        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class,
                new Intent().putExtra("key_show_camera", true)).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.photo_grid_view);
        TestServer.waitFor(() -> grid.getAdapter() != null);
        // With key_show_camera set, position 0 of the grid is the camera tile.
        grid.performItemClick(null, 0, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(CAMERA, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(CAMERA);
        // The test grants the permission and delivers the result itself, with 0 meaning granted.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), started.getComponent().getClassName());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
        shoot(camera);
        camera.findViewById(R.id.cancel_edit_photo).performClick();
        // Runs the pending fragment transaction so that the preview fragment is back in the
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CameraFragment);

        shoot(camera);
        CropImageView crop = (CropImageView) camera.findViewById(R.id.edit_photo_);
        // Scale 1 gives the box in the picture's own pixels, the unit the saved file is measured
        // in.
        Rect box = crop.highlightViews.get(0).getScaledRect(1f);
        assertEquals(432, box.width()); // 90% x 80% of the upright 480 x 640 picture
        assertEquals(512, box.height());
        camera.findViewById(R.id.save_photo).performClick();
        // Saving finishes the activity asynchronously, so this waits for it.
        TestServer.waitFor(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File saved = new File(shadowOf(camera).getResultIntent().getStringExtra("question_picture"));
        // The file is read with the JVM's ImageIO, outside Android's classes, so its real encoded
        // size is checked.
        BufferedImage image = ImageIO.read(saved);
        assertEquals(box.width(), image.getWidth());
        assertEquals(box.height(), image.getHeight());
    }

    /** The manifest's permission screen answers whether each permission it was asked for is granted now. */
    @Test
    public void permissionScreenReportsWhatTheUserGranted() throws Exception {
        // Asks for CAMERA only, in the list extra that the screen reads.
        Intent ask = new Intent(device.app, RuntimePermissionActivity.class)
                .putStringArrayListExtra("requested_permission", new ArrayList<>(Arrays.asList(CAMERA)));
        // the request is interrupted: the system answers it with empty arrays
        Activity screen = device.start(ask);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Empty arrays, as the system sends when a request is interrupted.
        screen.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        device.settle();
        assertTrue(screen.isFinishing());
        // The default is true, so a false result proves the screen wrote false.
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("requested_permission", true));

        // refused once before, the screen explains first; after Ok the user grants it
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        screen = device.start(ask);
        // Dismissing the explanation by its Ok button must lead to the system request, not close
        // the screen.
        device.tap("Ok");
        assertFalse(screen.isFinishing());
        device.answerPermission(true);
        assertTrue(screen.isFinishing());
        // The default is false, so true here proves the screen reported the grant.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("requested_permission", false));
    }

    /** The display makes the preview surface, then the shutter is pressed (the phone's camera shoots a plain 640 x 480 picture). */
    private void shoot(CameraActivity camera) {
        // The camera preview needs its surface before the shutter can take a picture.
        device.makeSurfaces(camera.getWindow().getDecorView());
        camera.findViewById(R.id.btn_take_photo).performClick();
        // Lets the capture callback and the fragment switch run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EditSavePhotoFragment);
    }
}
