/*
 * Walks the first launch from splash to login. Launching starts SplashActivity and then
 * GuideActivity. The guide's pager must hold three pages, with "enter_now" absent until the last
 * page is shown. Tapping it must open NewLoginActivity as the last started activity. Going back
 * from there must leave no activity on top.
 */
package com.syronor.knowction.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.syronor.knowction.Device;
import com.syronor.knowction.module.userLogin.presenter.NewLoginActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void splashLeadsToTheThreePageGuideWhoseLastPageEntersTheLogin() throws Exception {
        device.launch();
        assertEquals(Arrays.asList("SplashActivity", "GuideActivity"), device.started);
        ViewPager pager = (ViewPager) device.find("launchpager");
        assertEquals(3, pager.getAdapter().getCount());
        // The entry button must not be on screen before the pager reaches its last page.
        assertFalse(device.screen().contains("enter_now"));

        device.item("launchpager", 2);

        assertTrue(device.tap("enter_now") instanceof NewLoginActivity);
        // The first index of NewLoginActivity equals size minus one only if it was started exactly
        // once and last.
        assertEquals(1, device.started.size() - device.started.indexOf("NewLoginActivity"));
        assertTrue(device.back() == null);
    }
}
