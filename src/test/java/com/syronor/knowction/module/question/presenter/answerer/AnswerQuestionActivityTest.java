/*
 * Drives AnswerQuestionActivity under Robolectric against the shared stub server, covering
 * grabbing a question, answering it with text, a difficulty rating or a camera picture, and giving
 * an answer up. Before each test, setUp fetches the stub server, initialises AppContext and seeds
 * one issue owned by the asker. signIn swaps the stored user id and login secret, then expires
 * server sessions so the next request logs in as that user. open launches the screen for the
 * seeded issue and blocks until the server round trip it starts has shown its result. Each test
 * then reads the server's Issue and Journal objects directly to check what the screen sent.
 */
package com.syronor.knowction.module.question.presenter.answerer;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.IssueChecker;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.camera.CameraActivity;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.Journal;
import com.syronor.knowction.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionActivityTest {

    /**
     * Three distinct phone numbers serve as user ids: the asker owns the issue, the answerer takes
     * it, and the rival tries to take it after the answerer has.
     */
    private static final String ASKER = "13900000001", ANSWERER = "13900000002", RIVAL = "13900000003";

    private Application app;
    private StubServer server;
    /**
     * Recreated in every setUp, so each test starts from an issue that has no journals yet.
     */
    private Issue issue;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        // Price 1.0 and no picture; the issue starts unclaimed, which both open modes rely on.
        issue = server.addIssue(ASKER, "1+1等于几？", 1.0, null);
    }

    /** The app holds this user's secret; the next call re-logs in as them. */
    private void signIn(String phone) {
        CommonUtils.putPrefString(app, UserPrefKeys.userId, phone);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, server.user(phone).secret);
        // Expiring every session makes the next request log in again with the secret just stored,
        // rather than reuse a session opened for an earlier user.
        server.expireSessions();
    }

    private AnswerQuestionActivity open(boolean isAnswerQuestion) throws Exception {
        Intent intent = new Intent(app, AnswerQuestionActivity.class).putExtra("question_issue_id", issue.id);
        // Answer mode is the intent's default, with only the issue id set; view mode sets both
        // flags false so the screen waits for a tap on the grab button instead of grabbing by
        // itself.
        if (!isAnswerQuestion) intent.putExtra("isAnswerQuestion", false).putExtra("isOwnQuestion", false);
        // setup() runs create, start and resume, so a request sent on create is already under way
        // when this returns, hence the wait below.
        AnswerQuestionActivity activity = Robolectric.buildActivity(AnswerQuestionActivity.class, intent).setup().get();
        // view mode waits for the grab action, answer mode for its own grab to land
        View shown = activity.findViewById(isAnswerQuestion ? R.id.layout_answer : R.id.btn_grab_question);
        TestServer.waitFor(() -> shown.getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void grabAndAnswerWithTextAndDifficultyThenARivalsGrabIsRefused() throws Exception {
        signIn(RIVAL);
        // The rival opens the screen first, while the issue is still free, so its grab button is
        // already showing when the answerer later takes the issue.
        AnswerQuestionActivity rival = open(false);

        signIn(ANSWERER);
        AnswerQuestionActivity activity = open(false);
        activity.findViewById(R.id.btn_grab_question).performClick();
        TestServer.waitFor(() -> activity.findViewById(R.id.layout_answer).getVisibility() == View.VISIBLE);
        // The grab leaves the issue at status 1, the same value the picture test sees right after
        // opening in answer mode.
        assertEquals(1, issue.issuesStatus);
        ((EditText) activity.findViewById(R.id.et_answer_content)).setText(" 等于2 ");
        // 24 px stars 8 px apart: x 100 lies on the fourth star's right half, 7 of 10
        activity.findViewById(R.id.rsv_answer_degree).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 5, 0));
        // The text was set with a space on each side; the journal check below expects both trimmed
        // away.
        activity.findViewById(R.id.btn_submit_answer).performClick();
        // The activity finishes only after the server accepts the answer, so waiting on
        // isFinishing is waiting for the upload to land.
        TestServer.waitFor(activity::isFinishing);

        Journal journal = issue.journals.get(0);
        assertEquals(ANSWERER, journal.answerer);
        assertEquals("等于2", journal.notes);
        assertEquals("7", journal.degree);
        // The answer sets status 2 on the journal, while the issue itself stays at 1.
        assertEquals(2, journal.issuesStatus);
        assertEquals(1, issue.issuesStatus);

        // The rival's credentials go back in only now, so the rival's grab request is sent under
        // the rival's session after the issue is already taken.
        signIn(RIVAL);
        rival.findViewById(R.id.btn_grab_question).performClick();
        // The refused grab hides the button entirely (GONE), shows the already-grabbed toast, and
        // adds no second journal.
        TestServer.waitFor(() -> rival.findViewById(R.id.btn_grab_question).getVisibility() == View.GONE);
        assertEquals("问题已经被抢答", ShadowToast.getTextOfLatestToast());
        assertEquals(1, issue.journals.size());
    }

    @Test
    public void answerWithAPictureFromTheCameraUploadsItAndStoresItsUrl() throws Exception {
        signIn(ANSWERER);
        // Granting the camera permission up front lets the picture button start CameraActivity
        // directly instead of asking for the permission.
        shadowOf(app).grantPermissions(CAMERA);
        AnswerQuestionActivity activity = open(true);
        assertEquals(1, issue.issuesStatus);
        activity.findViewById(R.id.btn_answer_picture).performClick();
        // The started intent is only captured, not run; the test plays CameraActivity's part by
        // sending back a result for it.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());

        // A real 40 by 30 JPEG is written to the cache so the upload has known bytes to compare
        // against.
        File picture = new File(app.getCacheDir(), "answer.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries the file path under "question_picture", the extra the screen reads
        // back to show and upload the picture.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("question_picture", picture.getPath()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_answer_picture).getVisibility());
        activity.findViewById(R.id.btn_submit_answer).performClick();
        TestServer.waitFor(activity::isFinishing);

        Journal journal = issue.journals.get(0);
        // The stored filepath is a URL under the stub server's file/ prefix, and the bytes it
        // serves must equal the local file byte for byte.
        assertTrue(journal.filepath, journal.filepath.startsWith(server.baseUrl() + "file/"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), server.file(journal.filepath));
        // With no text typed, notes is stored as an empty string rather than null.
        assertEquals("", journal.notes);
    }

    @Test
    public void givingUpOpensTheIssueAgain() throws Exception {
        signIn(ANSWERER);
        AnswerQuestionActivity activity = open(true);
        activity.findViewById(R.id.btn_give_up_answer).performClick();
        TestServer.waitFor(activity::isFinishing);

        // Giving up is written as the first journal with status 5.
        assertEquals(5, issue.journals.get(0).issuesStatus);
        List<Boolean> available = new ArrayList<>();
        // IssueChecker asks the server whether the issue can be taken again; its callback adds to
        // a list so the test thread can wait for the asynchronous answer.
        IssueChecker.checkIssue(issue.id, (isIssueAvailable, bean) -> available.add(isIssueAvailable));
        TestServer.waitFor(() -> !available.isEmpty());
        assertTrue(available.get(0));
    }
}
