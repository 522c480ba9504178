package com.syronor.knowction.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.R;
import com.syronor.knowction.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: its version, the update check, the statement pages, rate-us, about and contact. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowVersionCheckUpdatesAndOpenTheirPages() throws Exception {
        TestServer.get();
        AppContext.init(app);
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("当前版本：1.1.6", text(setting, R.id.tv_app_curr_version));

        assertEquals("https://site.example/MKVStatement/legalstatement.html", page(setting, R.id.setting_user_agreement));
        assertEquals("https://docs.example/statement/userGuide.html", page(setting, R.id.setting_user_guidance));
        assertEquals("https://site.example/MKVStatement/privacyStatement.html", page(setting, R.id.setting_rate_us));

        shadowOf(app).checkActivities(true);
        setting.findViewById(R.id.setting_give_score).performClick();
        assertEquals("您的手机没有安装Android应用市场", ShadowToast.getTextOfLatestToast());

        assertEquals("当前版本：1.1.6", text(open(setting, R.id.setting_about_mkv), R.id.tv_about_version));
        assertEquals(ClientServiceActivity.class, open(setting, R.id.contact_us).getClass());
    }

    /** Clicks a row and starts the screen it asked for. */
    private Activity open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    private String page(Activity from, int id) throws Exception {
        return shadowOf((WebView) open(from, id).findViewById(R.id.web_law_statement)).getLastLoadedUrl();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
