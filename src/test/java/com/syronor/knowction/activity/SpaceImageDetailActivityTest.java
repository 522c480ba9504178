/*
 * Drives a question's picture from upload to the saved copy, against the stub server and inside
 * Robolectric with native graphics. The asker's PNG is uploaded through the app's own ApiClient,
 * and the returned URL becomes a new issue. The answerer then opens that issue and taps its
 * picture. The captured intent starts the image viewer, whose shown pixels are sampled before and
 * after a rotation. Saving goes through a storage permission answered by hand, and the file
 * written to external storage is then checked. The server and app fields are assigned at the start
 * of the test, and the helpers read them, so they must be set before either helper runs.
 */
package com.syronor.knowction.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserApi;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.http.bean.HttpResult;
import com.syronor.knowction.module.question.presenter.answerer.AnswerQuestionActivity;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpaceImageDetailActivityTest {

    /**
     * Two separate accounts, so the answerer opens a question that someone else asked.
     */
    private static final String ASKER = "13900000011", ANSWERER = "13900000012";

    /**
     * Assigned inside the test, not in a setup method; signIn and askWithPicture read both.
     */
    private Application app;
    private StubServer server;

    /**
     * Switches the signed-in user by rewriting the stored id and token secret, then expires the
     * server's sessions, so no session opened for the previous user is used for the new one.
     */
    private void signIn(String phone) {
        CommonUtils.putPrefString(app, UserPrefKeys.userId, phone);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, server.user(phone).secret);
        server.expireSessions();
    }

    /** The asker uploads a 60 x 40 picture, red on the left and blue on the right, and asks with it. */
    private Issue askWithPicture() throws Exception {
        // The bitmap is filled blue, then a canvas clipped to columns 0 to 29 paints red: the left
        // half is red and the right half is blue.
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Canvas left = new Canvas(picture);
        left.clipRect(0, 0, 30, 40);
        left.drawColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the pure red and blue reach the server unchanged and can later be
        // matched exactly.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        signIn(ASKER);
        // A list gives the anonymous callback somewhere to write its result. It stays empty until
        // a reply arrives, and an error stores null.
        List<String> url = new ArrayList<>();
        ApiClient client = ApiClient.getInstance(app);
        client.enqueue(client.createService(UserApi.class).upload(MultipartBody.Part.createFormData("file", "question.png",
                RequestBody.create(MediaType.parse("image/png"), png.toByteArray()))), new ApiClient.ResultCallback<String>() {
            @Override
            public void onSuccess(HttpResult<String> result) {
                url.add(result.getData());
            }

            @Override
            public void onError(String errorMsg) {
                url.add(null);
            }
        });
        // The upload finishes on another thread, so this polls until either callback has added its
        // entry.
        TestServer.waitFor(() -> !url.isEmpty());
        return server.addIssue(ASKER, "这道题怎么做？", 1.0, url.get(0));
    }

    /** Lets the animations and cross-fades run, then tells whether the two points show these colours. */
    private static boolean shows(View view, float x1, float y1, int color1, float x2, float y2, int color2) {
        // Advances the main looper by half a second, so posted animations and cross-fades finish
        // before the frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A zero width means the view is not laid out yet; returning false lets the waiting loop
        // try again.
        if (view.getWidth() == 0) return false;
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // Points are fractions of the view's size. For example, 0.25 and 0.75 across sample the
        // middle of each half, away from the border where scaling blends the two colours, so an
        // exact match is possible.
        return shot.getPixel((int) (x1 * view.getWidth()), (int) (y1 * view.getHeight())) == color1
                && shot.getPixel((int) (x2 * view.getWidth()), (int) (y2 * view.getHeight())) == color2;
    }

    @Test
    public void questionPictureOpensTheViewerWhichRotatesAndSavesIt() throws Exception {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Issue issue = askWithPicture();

        signIn(ANSWERER);
        // The activity is built directly from an intent that carries the issue id.
        AnswerQuestionActivity question = Robolectric.buildActivity(AnswerQuestionActivity.class, new Intent(app, AnswerQuestionActivity.class)
                .putExtra("question_issue_id", issue.id).putExtra("isAnswerQuestion", false)).setup().get();
        ImageView questionPicture = (ImageView) question.findViewById(R.id.iv_question_picture);
        // The picture loads asynchronously, so it can only be clicked once a drawable is set.
        TestServer.waitFor(() -> questionPicture.getDrawable() != null);
        questionPicture.performClick();
        // Robolectric records started activities rather than launching them; the viewer is built
        // from this captured intent.
        Intent viewerIntent = shadowOf(question).getNextStartedActivity();
        // The viewer gets the server's stored path of the uploaded picture.
        assertEquals(issue.filepath, viewerIntent.getStringExtra("img_path"));

        SpaceImageDetailActivity viewer = Robolectric.buildActivity(SpaceImageDetailActivity.class, viewerIntent).setup().get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_pic_answer).getVisibility());
        // The picture is the first child of the background container; it is sampled rather than
        // the whole screen.
        View picture = ((ViewGroup) viewer.findViewById(R.id.ll_pic_bg)).getChildAt(0);
        TestServer.waitFor(() -> shows(picture, 0.25f, 0.5f, Color.RED, 0.75f, 0.5f, Color.BLUE));

        viewer.findViewById(R.id.ll_pic_rotation).performClick();
        // a quarter turn clockwise: red on top, blue below
        TestServer.waitFor(() -> shows(picture, 0.5f, 0.25f, Color.RED, 0.5f, 0.75f, Color.BLUE));

        // Saving first requests the storage permissions with request code 4. The test grants them
        // on the shadow application and delivers the result itself, with 0 meaning granted for
        // each.
        viewer.findViewById(R.id.tv_save_pic).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        assertEquals(4, request.requestCode);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(4, request.requestedPermissions, new int[]{0, 0});
        // The save may finish after the permission callback returns, so this waits for the success
        // toast.
        TestServer.waitFor(() -> "保存图片成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, viewer.findViewById(R.id.tv_save_pic).getVisibility());

        // One file in the app's folder on external storage is expected.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "knowction").listFiles();
        assertEquals(1, saved.length);
        Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
        // The file keeps the original 60 x 40 size, red on the left and blue on the right, so the
        // rotation changes only what is shown. The thresholds tolerate a lossy save format.
        assertEquals(60, file.getWidth());
        assertEquals(40, file.getHeight());
        assertTrue(Color.red(file.getPixel(10, 20)) > 200 && Color.blue(file.getPixel(50, 20)) > 200);
    }
}
