/*
 * Drives the login screens under Robolectric through a Device helper that launches activities,
 * types into and taps views by id name, waits on conditions and reaches a stub server that holds
 * users and the codes it sent. Each test reaches NewLoginActivity with the first-run flag off and
 * then follows one path: a new user choosing a role and subject, a countdown resumed on a reopened
 * screen, a returning user reading the agreement, or a WeChat account bound by an SMS login. The
 * shared device is closed after every test, and two tests also close and relaunch it mid-test to
 * check what is kept between starts.
 */
package com.syronor.knowction.module.userLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.Device;
import com.syronor.knowction.LoginPreferences;
import com.syronor.knowction.PrefUtils;
import com.syronor.knowction.UserPrefKeys;
import com.syronor.knowction.activity.UserAgreementActivity;
import com.syronor.knowction.module.home.MainV2Activity;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;
import com.syronor.knowction.module.userLogin.presenter.NewUserInfoActivity;
import com.syronor.knowction.stubserver.User;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Common opening of three tests: the launch must show the login screen, and after the tap the
     * code button must be disabled and read (60s). It returns only once the stub server has
     * recorded a code for the phone, so callers can then read that code with lastCode.
     */
    private void requestCode(String phone) throws Exception {
        LoginPreferences.setFirstRun(false);
        assertTrue(device.launch() instanceof NewLoginActivity);
        device.type("login_phone_number", phone);
        device.tap("bt_get_verify");
        assertFalse(device.find("bt_get_verify").isEnabled());
        assertEquals("(60s)", ((android.widget.TextView) device.find("bt_get_verify")).getText().toString());
        device.waitFor(() -> device.server.lastCode(phone) != null);
    }

    @Test
    public void newUserLogsInByCodeChoosesRoleAndSubjectAndTheNextStartSkipsTheLogin() throws Exception {
        String phone = "13800000021";
        requestCode(phone);
        String code = device.server.lastCode(phone);

        // Types a code that surely differs from the one sent (111111 when the server sent 000000,
        // otherwise 000000), so the wrong-code toast is checked before the right code is entered.
        device.type("login_verifying_code", code.equals("000000") ? "111111" : "000000");
        device.waitFor(() -> device.toasts.contains("验证码错误"));
        device.type("login_verifying_code", code);
        device.waitFor(() -> device.top() instanceof NewUserInfoActivity);

        // Tapping next before any identity is chosen must be refused with a toast; the two taps
        // that follow pick the options that the asserts below expect the server to hold as level 1
        // and sciences "4".
        device.tap("iv_next");
        assertTrue(device.toasts.contains("请选择身份"));
        device.tap("hig_student");
        device.tap("science_student");
        device.tap("iv_next");
        device.waitFor(() -> device.top() instanceof MainV2Activity);
        User user = device.server.users().get(phone);
        assertEquals(1, user.isValid);
        assertEquals(1, user.level);
        assertEquals("4", user.sciences);

        // Closing the device and clearing the list of started activities lets the relaunch show
        // that the login was kept: only the splash and main screens start, and no login screen.
        device.close();
        device.started.clear();
        device.launch();
        assertEquals(Arrays.asList("SplashActivity", "MainV2Activity"), device.started);
    }

    @Test
    public void aCountdownLeftRunningGoesOnWhenTheLoginScreenOpensAgain() throws Exception {
        requestCode("13800000024");
        // Two seconds into the countdown the screen is left and opened again by class name; the
        // typed phone and the disabled button must carry over, with the label expected at (57s).
        device.wait(2000);
        device.back();
        device.start("module.userLogin.presenter.NewLoginActivity");
        assertEquals("13800000024", ((android.widget.TextView) device.find("login_phone_number")).getText().toString());
        // the button takes no tap for another code until the countdown left is over
        assertFalse(device.find("bt_get_verify").isEnabled());
        assertEquals("(57s)", ((android.widget.TextView) device.find("bt_get_verify")).getText().toString());
    }

    @Test
    public void returningUserCanReadTheAgreementAndGoesStraightToTheMainScreen() throws Exception {
        String phone = "13800000022";
        // Marking the stored user valid before the code request makes this a returning user, so
        // the right code must lead past NewUserInfoActivity.
        device.server.user(phone).isValid = 1;
        requestCode(phone);
        // The code is typed only after coming back from the agreement, so the login screen must
        // still accept it once the agreement is closed.
        assertTrue(device.tap("user_agreement_label") instanceof UserAgreementActivity);
        device.back();
        device.type("login_verifying_code", device.server.lastCode(phone));
        device.waitFor(() -> device.top() instanceof MainV2Activity);
        assertFalse(device.started.contains("NewUserInfoActivity"));
    }

    @Test
    public void aWechatAccountIsBoundByAnSmsLoginAndThenSignsInAlone() throws Exception {
        String phone = "13800000023";
        User user = device.server.user(phone);
        user.isValid = 1;
        user.nickname = "微信用户";
        LoginPreferences.setFirstRun(false);
        assertTrue(device.launch() instanceof NewLoginActivity);
        device.tap("iv_loginweixin");
        // The WeChat button must send a SendAuth request with state wechat_sdk_login;
        // device.wechat answers it with a fixed code, which the stub server turns into an openId
        // that no user holds yet, so the bind offer appears.
        assertEquals("wechat_sdk_login", ((SendAuth.Req) Device.Wechat.sent.get(0)).state);
        device.wechat("wx-login-code");
        device.waitFor(() -> device.find("btn_confirm").isShown());   // the offer to bind
        device.tap("btn_confirm");
        device.type("login_phone_number", phone);
        device.tap("bt_get_verify");
        device.waitFor(() -> device.server.lastCode(phone) != null);
        device.type("login_verifying_code", device.server.lastCode(phone));
        device.waitFor(() -> device.top() instanceof MainV2Activity);
        // Confirming the bind offer and then logging in by SMS must attach exactly one openId to
        // the user.
        assertEquals(1, user.openIds.size());

        device.close();
        // With the login flag false and the user's id, token secret and nickname emptied, a second
        // WeChat login with the same code must restore all three from the server, with no dialog
        // this time, because the openId is now bound.
        PrefUtils.putBoolean(device.app, "login_state", false);   // logged out, and nothing of the user kept
        CommonUtils.putPrefString(device.app, UserPrefKeys.userId, "");
        PrefUtils.putString(device.app, UserPrefKeys.userLoginTokenSecret, "");
        PrefUtils.putString(device.app, UserPrefKeys.userNickName, "");
        assertTrue(device.launch() instanceof NewLoginActivity);
        device.tap("iv_loginweixin");
        device.wechat("wx-login-code");
        device.waitFor(() -> device.top() instanceof MainV2Activity);
        assertEquals(null, device.dialog());
        assertEquals(phone, CommonUtils.getPrefString(device.app, UserPrefKeys.userId));
        assertEquals(user.secret, PrefUtils.getString(device.app, UserPrefKeys.userLoginTokenSecret, ""));
        assertEquals("微信用户", PrefUtils.getString(device.app, UserPrefKeys.userNickName, ""));
    }
}
