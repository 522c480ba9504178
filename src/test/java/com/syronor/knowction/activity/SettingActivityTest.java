/*
 * Drives the settings screen reached from the "my" tab. It checks the shown version, both outcomes
 * of the update check, and the update download name. It also checks the URL each statement row
 * loads, the toast when no app market can handle the rate intent, and the about and contact
 * screens. The stub server's published version is set to 1.1.6 before and after, matching the
 * app's shown version.
 */
package com.syronor.knowction.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.syronor.knowction.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings from the "我的" tab: the version, the update check, the statement pages, rate-us, about and contact. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        // Restores the published version so the 1.2.0 published below does not carry into later
        // tests that use the same per-sandbox server.
        device.server.publishVersion("1.1.6", 0, "");
        device.close();
    }

    @Test
    public void settingsShowVersionCheckUpdatesAndOpenTheirPages() throws Exception {
        // With the published version equal to the app's, the update check must report that the app
        // is already the newest.
        device.server.publishVersion("1.1.6", 0, "");
        device.signIn("13800001601");
        device.tap("layout_my");
        assertTrue(device.tap("nav_setting") instanceof SettingActivity);
        assertEquals("当前版本：1.1.6", text("tv_app_curr_version"));

        device.tap("setting_update_app");
        device.waitFor(() -> device.toasts.contains("当前已经是最新版本啦！"));
        device.server.publishVersion("1.2.0", 1, "修复了一些问题");
        device.tap("setting_update_app");
        device.waitFor(() -> device.screen().contains("修复了一些问题"));
        String screen = device.screen();
        assertTrue(screen.contains("发现新版本") && screen.contains("立即更新"));
        device.tap("btn_confirm");
        // The queued download is named from the published version, so 1.2.0 yields
        // knowction_Official_v1.2.0.apk.
        assertEquals("knowction_Official_v1.2.0.apk", Device.download(device.app).getLastPathSegment());

        assertEquals("https://site.example/MKVStatement/legalstatement.html", page("setting_user_agreement"));
        assertEquals("https://docs.example/statement/userGuide.html", page("setting_user_guidance"));
        assertEquals("https://site.example/MKVStatement/privacyStatement.html", page("setting_rate_us"));

        // This makes Robolectric's startActivity fail for intents no registered activity matches,
        // so the market intent fails and the app shows its no-market toast.
        shadowOf(device.app).checkActivities(true);
        device.tap("setting_give_score");
        assertTrue(device.toasts.contains("您的手机没有安装Android应用市场"));

        assertTrue(device.tap("setting_about_mkv") instanceof AboutMKVActivity);
        assertEquals("当前版本：1.1.6", text("tv_about_version"));
        device.back();
        assertTrue(device.tap("contact_us") instanceof ClientServiceActivity);
    }

    /** Opens a statement page and returns to the settings: the page its web view loaded. */
    private String page(String row) {
        device.tap(row);
        String url = shadowOf((WebView) device.find("web_law_statement")).getLastLoadedUrl();
        assertTrue(device.back() instanceof SettingActivity);
        return url;
    }

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }
}
