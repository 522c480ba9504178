/*
 * Covers asking a question by photo: a picture from the gallery or from the camera shutter is
 * cropped, paid for with the pay password and uploaded, and then the asker is sent to
 * ReadAnswerActivity. setUp gives the asker a pay password and 5 in purse index 1, signs them in,
 * registers a camera with 90 degree orientation and two focus modes, and opens
 * QuestionMainActivity. cropAndPay is the half both paths share; it checks the server's issue, the
 * uploaded picture and the purse. Native graphics mode makes bitmap encoding and decoding real, so
 * the uploaded picture's size can be measured.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Device;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.crop.CropImageView;
import com.syronor.knowction.module.question.QuestionMainActivity;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.StubServer;
import com.syronor.knowction.stubserver.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoQuestionTest {

    private static final String ASKER = "13900001201";

    private Application app;
    private Device device;
    private StubServer server;
    private User asker;
    private QuestionMainActivity cameraScreen;
    /**
     * Kept so the tests can read back the focus mode the screen chose.
     */
    private Camera.Parameters lens;

    /**
     * Encodes a blank bitmap at JPEG quality 90; only its width and height matter to the crop
     * checks.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() {
        device = new Device();
        server = device.server;
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        asker = server.user(ASKER);
        asker.payPwd = "123456";
        // With 5 in this purse, paying 2.00 must leave 3.0, as cropAndPay asserts.
        asker.purses[1] = 5;
        CommonUtils.putPrefString(app, UserPrefKeys.userId, ASKER);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, asker.secret);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Orientation 90 is why the shutter test expects a 480 by 640 picture.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0); // the phone's camera focuses continuously, or once on demand
        lens = camera.getParameters();
        shadowOf(lens).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO);
        camera.release();
        cameraScreen = Robolectric.buildActivity(QuestionMainActivity.class).setup().get();
    }

    /** Submits the crop, pays 2.00 (urgent) with the right password; returns the question made. */
    private Issue cropAndPay(FragmentActivity host, int width, int height) throws Exception {
        // Idling the main looper lets the crop view finish layout and place its default highlight.
        shadowOf(Looper.getMainLooper()).idle();
        CropImageView crop = (CropImageView) host.findViewById(R.id.edit_photo_);
        Rect box = crop.highlightViews.get(0).getScaledRect(1f);
        // The default box covers 9/10 of the width and 8/10 of the height; for 400 by 300 that is
        // 360 by 240.
        assertEquals(width * 9 / 10, box.width());
        assertEquals(height * 8 / 10, box.height());
        host.findViewById(R.id.btn_submit_photo_question).performClick();
        // The pay dialog appears only after a server round trip; the wait looks for the dialog
        // holding the password field, not just any dialog.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pay_password) != null);
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.cb_pay_urgent).performClick();
        ((EditText) pay.findViewById(R.id.pay_password)).setText("123456");
        // No button is pressed after the password is typed; entering the six digits alone sends
        // the payment, and the screen finishes once the issue is created.
        TestServer.waitFor(host::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent read = shadowOf(host).getNextStartedActivity();
        assertEquals(ReadAnswerActivity.class.getName(), read.getComponent().getClassName());
        // The new issue's id comes from the extra the screen passes to ReadAnswerActivity.
        Issue issue = server.issue(read.getStringExtra("extra_key_issue_id"));
        assertEquals(ASKER, issue.owner);
        // The urgent box brings the price to 2.0.
        assertEquals(2.0, issue.price, 0.001);
        // The cropped width is stored as a string; the uploaded picture below must match the box
        // in both dimensions.
        assertEquals(String.valueOf(box.width()), issue.picWidth);
        byte[] uploaded = server.file(issue.filepath);
        Bitmap picture = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(box.width(), picture.getWidth());
        assertEquals(box.height(), picture.getHeight());
        assertEquals(3.0, asker.purses[1], 0.001); // paid from income: the recharge purse is empty
        return issue;
    }

    @Test
    public void galleryPictureIsCroppedPaidAndPublished() throws Exception {
        File file = new File(app.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(400, 300));
        }
        cameraScreen.findViewById(R.id.iv_question_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(cameraScreen).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The picked file's URI comes back as the gallery result, which makes the screen start the
        // editor.
        shadowOf(cameraScreen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult edit = shadowOf(cameraScreen).getNextStartedActivityForResult();
        // The editor is started for result with request code 10003; the test builds
        // EditPhotoActivity from that same intent.
        assertEquals(10003, edit.requestCode);

        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, edit.intent).setup().get();
        cropAndPay(editor, 400, 300);
        // Handing RESULT_OK back to the camera screen closes it too, once the question is made.
        shadowOf(cameraScreen).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertTrue(cameraScreen.isFinishing());
    }

    @Test
    public void shutterPictureIsCroppedPaidAndPublished() throws Exception {
        // The preview needs surfaces before the camera can start, and Device supplies them for the
        // window's views.
        device.makeSurfaces(cameraScreen.getWindow().getDecorView());
        // Of the two supported modes, the screen picks continuous focus.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, lens.getFocusMode());
        cameraScreen.findViewById(R.id.iv_question_camera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // back returns to the live preview, and the shutter works again
        cameraScreen.findViewById(R.id.cancel_edit_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel removes the edit fragment, leaving the container empty for the next shot.
        assertEquals(null, cameraScreen.getSupportFragmentManager().findFragmentById(R.id.photo_edit_container));
        cameraScreen.findViewById(R.id.iv_question_camera).performClick();

        cropAndPay(cameraScreen, 480, 640); // turned upright by the sensor's 90 degrees
    }
}
