/*
 * Tests the text-question flow started from the camera screen: text entry, the pay sheet with its
 * password field and pay-source picker, and the recharge and password alerts. setUp gives the
 * asker a pay password and 10 in purses[0], stores the login in preferences, registers one camera
 * and builds the camera screen. textQuestion captures the intent the camera screen starts for a
 * result and builds TextQuestionActivity from it. The remaining helpers wait for a dialog holding
 * a given view, pick the balance, count one screen's dialogs and pump the main looper while
 * replies arrive. Tests send the same local broadcasts the password and recharge screens send,
 * which make the question screen fetch the account again.
 */
package com.syronor.knowction.module.question.presenter.questioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.activity.AuthenticatingActivity;
import com.syronor.knowction.module.money.RechargeActivity;
import com.syronor.knowction.module.question.QuestionMainActivity;
import com.syronor.knowction.stubserver.Issue;
import com.syronor.knowction.stubserver.StubServer;
import com.syronor.knowction.stubserver.User;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextQuestionTest {

    private static final String ASKER = "13900001101";

    private Application app;
    private StubServer server;
    private User asker;
    /**
     * The screen the text question is started from; the first test also checks that it finishes
     * when the result comes back.
     */
    private QuestionMainActivity cameraScreen;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        asker = server.user(ASKER);
        // The pay sheet's password is checked against this value.
        asker.payPwd = "123456";
        // purses[0] starts at 10, so a 1.0 question leaves 9.0.
        asker.purses[0] = 10;
        CommonUtils.putPrefString(app, UserPrefKeys.userId, ASKER);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, asker.secret);
        // Registers camera 0 with Robolectric's camera shadow so the camera screen built next has
        // a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        cameraScreen = Robolectric.buildActivity(QuestionMainActivity.class).setup().get();
    }

    /** The camera screen's text button opens the text question for a result. */
    private TextQuestionActivity openTextQuestion() {
        return textQuestion().get();
    }

    /**
     * Returns the controller rather than the activity so a test can later drive the screen's
     * pause, stop and destroy.
     */
    private ActivityController<TextQuestionActivity> textQuestion() {
        cameraScreen.findViewById(R.id.iv_question_way_text).performClick();
        // Each call takes the next intent from the shadow's queue, so every call consumes one
        // start of the text screen.
        ShadowActivity.IntentForResult started = shadowOf(cameraScreen).getNextStartedActivityForResult();
        assertEquals(10002, started.requestCode);
        // Building from the captured intent hands the new screen every extra the camera screen put
        // in.
        return Robolectric.buildActivity(TextQuestionActivity.class, started.intent).setup();
    }

    /** Picks the first pay source, the account balance, on the pay sheet's picker; returns the picker. */
    private AlertDialog pickBalance(Dialog pay) {
        // Tapping the pay-method row opens the source picker as the newest dialog.
        pay.findViewById(R.id.layout_pay_method).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is never moved, so the positive button confirms entry 0.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted work so that any recharge offer caused by the pick is already showing when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** How many dialogs that screen has shown (screens of earlier tests live on). */
    private int dialogsOf(Activity screen) {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs wrap their activity in a context wrapper, so the base context identifies the
            // owning screen. A dialog whose context is not a ContextWrapper would fail this cast.
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
                n++;
            }
        }
        return n;
    }

    /** Lets the replies of the requests made arrive. */
    private void idle(int millis) throws InterruptedException {
        // Runs one round per 20 ms, so idle(1000) runs 50 rounds. Each round drains the main
        // looper, where background replies post their results, and then sleeps.
        for (int t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void submit(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_question_content)).setText(text);
        activity.findViewById(R.id.btn_submit_question).performClick();
    }

    /** Waits for a dialog holding the view, as the account reply brings it up. */
    private Dialog awaitDialogWith(int viewId) throws Exception {
        // The newest dialog may be an older one already dismissed, hence the isShowing check. The
        // view lookup tells the pay sheet from an alert.
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private String alertText(Dialog alert) {
        return ((TextView) alert.findViewById(R.id.alert_dlg_content)).getText().toString();
    }

    @Test
    public void emptyTextIsRefusedThenTheQuestionIsPaidFromTheRechargePurse() throws Exception {
        TextQuestionActivity activity = openTextQuestion();
        // Whitespace-only text is refused with a toast, and no request is made.
        submit(activity, "   ");
        assertEquals("请编辑问题描述后提交", ShadowToast.getTextOfLatestToast());

        // The surrounding spaces are trimmed before upload, as the stored notes show.
        submit(activity, " 三角形内角和是多少？ ");
        Dialog pay = awaitDialogWith(R.id.pay_password);
        // Before any pick, the sheet shows the account balance as the pay source.
        assertEquals("账户余额", ((TextView) pay.findViewById(R.id.tv_pay_method)).getText().toString());
        ((EditText) pay.findViewById(R.id.pay_password)).setText("123456");
        TestServer.waitFor(() -> "提交问题成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the answer screen opens 400 ms later
        assertTrue(activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The answer screen is started without a result, and the question id it carries is looked
        // up on the server.
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadAnswerActivity.class.getName(), read.getComponent().getClassName());
        Issue issue = server.issue(read.getStringExtra("extra_key_issue_id"));
        assertEquals(ASKER, issue.owner);
        assertEquals("三角形内角和是多少？", issue.notes);
        assertEquals(1.0, issue.price, 0.001);
        // 10 minus the 1.0 price.
        assertEquals(9.0, asker.purses[0], 0.001);
        // Robolectric matches this intent to the earlier start-for-result, and the RESULT_OK makes
        // the camera screen finish.
        shadowOf(cameraScreen).receiveResult(new Intent(app, TextQuestionActivity.class), Activity.RESULT_OK, null);
        assertTrue(cameraScreen.isFinishing());
    }

    @Test
    public void noPayPasswordThenAWrongOneThenTooLittleMoney() throws Exception {
        // With no pay password, the account reply brings up an alert instead of the pay sheet.
        asker.payPwd = null;
        TextQuestionActivity activity = openTextQuestion();
        submit(activity, "1+1=?");
        Dialog alert = awaitDialogWith(R.id.alert_dlg_content);
        assertEquals("您未设置支付密码，请先设置支付密码", alertText(alert));
        alert.findViewById(R.id.btn_confirm).performClick();
        assertEquals(AuthenticatingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the pay password is set there, which fetches the account again
        asker.payPwd = "123456";
        // This broadcast makes the screen fetch the account again, and the new reply now brings up
        // the pay sheet.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.syronor.knowction.PAYPWD_CHANGE_ACTION"));
        Dialog pay = awaitDialogWith(R.id.pay_password);
        ((EditText) pay.findViewById(R.id.pay_password)).setText("654321");
        alert = awaitDialogWith(R.id.alert_dlg_content);
        assertEquals(app.getString(R.string.msg_content_password_error), alertText(alert));
        alert.findViewById(R.id.btn_cancel).performClick();

        // 0.5 is below the 1.0 price, so the next correct password draws the recharge offer
        // instead of a payment.
        asker.purses[0] = 0.5;
        ((EditText) pay.findViewById(R.id.pay_password)).setText("123456");
        alert = awaitDialogWith(R.id.alert_dlg_content);
        assertEquals(app.getString(R.string.msg_content_recharge), alertText(alert));
        alert.findViewById(R.id.btn_confirm).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The screen stays open and nothing is charged.
        assertTrue(!activity.isFinishing());
        assertEquals(0.5, asker.purses[0], 0.001);
    }

    @Test
    public void afterARechargeThePickedBalancePays() throws Exception {
        asker.purses[0] = 0.5;
        TextQuestionActivity activity = openTextQuestion();
        submit(activity, "1+1=?");
        Dialog pay = awaitDialogWith(R.id.pay_password);
        // The balance is short, so picking it brings up the recharge offer at once.
        pickBalance(pay);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_content_recharge), alertText(alert));
        alert.findViewById(R.id.btn_confirm).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // recharged there, which fetches the account again
        asker.purses[0] = 10;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.syronor.knowction.ACCOUNT_CHANGE_ACTION"));
        // Gives the account fetch time to reply before the balance is picked again.
        idle(1000);
        AlertDialog picker = pickBalance(pay);
        // The picker's first entry now reflects the refetched balance.
        assertEquals("账户余额: 10.0元", ((NumberPicker) shadowOf(picker).getView()).getDisplayedValues()[0]);
        assertSame(picker, ShadowDialog.getLatestDialog()); // no offer to recharge
        ((EditText) pay.findViewById(R.id.pay_password)).setText("123456");
        TestServer.waitFor(() -> "提交问题成功".equals(ShadowToast.getTextOfLatestToast()));
        // 10 minus the 1.0 price.
        assertEquals(9.0, asker.purses[0], 0.001);
    }

    @Test
    public void twoOffersToRechargeFetchTheAccountOnceAndALeftScreenNone() throws Exception {
        asker.purses[0] = 0.5;
        ActivityController<TextQuestionActivity> screen = textQuestion();
        submit(screen.get(), "1+1=?");
        Dialog pay = awaitDialogWith(R.id.pay_password);
        // Each cancel dismisses the offer, and the next pick raises a new one.
        for (int i = 0; i < 2; i++) { // the balance, picked twice, is twice too little
            pickBalance(pay);
            Dialog alert = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.msg_content_recharge), alertText(alert));
            alert.findViewById(R.id.btn_cancel).performClick();
        }
        // This count is the baseline for the fetches that follow.
        int shown = dialogsOf(screen.get());

        // the pay password is reset meanwhile: AuthenticatingActivity tells of both changes
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("com.syronor.knowction.PAYPWD_CHANGE_ACTION"));
        broadcasts.sendBroadcast(new Intent("com.syronor.knowction.ACCOUNT_CHANGE_ACTION"));
        idle(1000);
        // Two broadcasts in a row add a single dialog. If each broadcast had led to a shown reply,
        // two offers would appear.
        assertEquals(shown + 1, dialogsOf(screen.get())); // one fetch: the balance is still short
        assertEquals(app.getString(R.string.msg_content_recharge), alertText(ShadowDialog.getLatestDialog()));

        // the screen is left with that offer open; a later change fetches nothing for it
        screen.get().finish();
        // Runs the screen's teardown before the next broadcast, so any receiver it unregisters
        // there is gone.
        screen.pause().stop().destroy();
        broadcasts.sendBroadcast(new Intent("com.syronor.knowction.ACCOUNT_CHANGE_ACTION"));
        idle(1000);
        // No new dialog was shown for the finished screen.
        assertEquals(shown + 1, dialogsOf(screen.get()));
    }
}
