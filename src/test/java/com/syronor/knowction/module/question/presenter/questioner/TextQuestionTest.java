package com.syronor.knowction.module.question.presenter.questioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.CommonUtils2;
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
    private QuestionMainActivity cameraScreen;

    @Before
    public void setUp() {
        server = TestServer.get();
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        asker = server.user(ASKER);
        asker.payPwd = "123456";
        asker.purses[0] = 10;
        CommonUtils2.putPrefString(app, UserPrefKeys.userId, ASKER);
        PrefUtils.putString(app, UserPrefKeys.userLoginTokenSecret, asker.secret);
        server.expireSessions();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        cameraScreen = Robolectric.buildActivity(QuestionMainActivity.class).setup().get();
    }

    /** The camera screen's text button opens the text question for a result. */
    private TextQuestionActivity openTextQuestion() {
        cameraScreen.findViewById(R.id.iv_question_way_text).performClick();
        ShadowActivity.IntentForResult started = shadowOf(cameraScreen).getNextStartedActivityForResult();
        assertEquals(10002, started.requestCode);
        return Robolectric.buildActivity(TextQuestionActivity.class, started.intent).setup().get();
    }

    private void submit(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_question_content)).setText(text);
        activity.findViewById(R.id.btn_submit_question).performClick();
    }

    /** Waits for a dialog holding the view, as the account reply brings it up. */
    private Dialog awaitDialogWith(int viewId) throws Exception {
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
        submit(activity, "   ");
        assertEquals("请编辑问题描述后提交", ShadowToast.getTextOfLatestToast());

        submit(activity, " 三角形内角和是多少？ ");
        Dialog pay = awaitDialogWith(R.id.pay_password);
        assertEquals("账户余额", ((TextView) pay.findViewById(R.id.tv_pay_method)).getText().toString());
        ((EditText) pay.findViewById(R.id.pay_password)).setText("123456");
        TestServer.waitFor(() -> "提交问题成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the answer screen opens 400 ms later
        assertTrue(activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadAnswerActivity.class.getName(), read.getComponent().getClassName());
        Issue issue = server.issue(read.getStringExtra("extra_key_issue_id"));
        assertEquals(ASKER, issue.owner);
        assertEquals("三角形内角和是多少？", issue.notes);
        assertEquals(1.0, issue.price, 0.001);
        assertEquals(9.0, asker.purses[0], 0.001);
        shadowOf(cameraScreen).receiveResult(new Intent(app, TextQuestionActivity.class), Activity.RESULT_OK, null);
        assertTrue(cameraScreen.isFinishing());
    }

    @Test
    public void noPayPasswordThenAWrongOneThenTooLittleMoney() throws Exception {
        asker.payPwd = null;
        TextQuestionActivity activity = openTextQuestion();
        submit(activity, "1+1=?");
        Dialog alert = awaitDialogWith(R.id.alert_dlg_content);
        assertEquals("您未设置支付密码，请先设置支付密码", alertText(alert));
        alert.findViewById(R.id.btn_confirm).performClick();
        assertEquals(AuthenticatingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the pay password is set there, which fetches the account again
        asker.payPwd = "123456";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.syronor.knowction.PAYPWD_CHANGE_ACTION"));
        Dialog pay = awaitDialogWith(R.id.pay_password);
        ((EditText) pay.findViewById(R.id.pay_password)).setText("654321");
        alert = awaitDialogWith(R.id.alert_dlg_content);
        assertEquals(app.getString(R.string.msg_content_password_error), alertText(alert));
        alert.findViewById(R.id.btn_cancel).performClick();

        asker.purses[0] = 0.5;
        ((EditText) pay.findViewById(R.id.pay_password)).setText("123456");
        alert = awaitDialogWith(R.id.alert_dlg_content);
        assertEquals(app.getString(R.string.msg_content_recharge), alertText(alert));
        alert.findViewById(R.id.btn_confirm).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(!activity.isFinishing());
        assertEquals(0.5, asker.purses[0], 0.001);
    }
}
