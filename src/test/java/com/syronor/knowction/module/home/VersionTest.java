/*
 * Drives the signed-in app against a server that publishes a version, checking the dialog a newer
 * version brings and that leaving the main screen at once leaves no dialog behind.
 */
package com.syronor.knowction.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syronor.knowction.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    private final Device device = new Device();

    @After
    public void tearDown() {
        // Puts back 1.1.6 before closing, so a later test on the same server is offered no update.
        device.server.publishVersion("1.1.6", 0, "");
        device.close();
    }

    @Test
    public void aNewerForcedVersionOffersTheUpdateWhichIsDownloaded() throws Exception {
        device.server.publishVersion("1.2.0", 1, "修复了一些问题");
        device.signIn("13800000051");
        device.waitFor(() -> device.dialog() != null);
        String screen = device.screen();
        assertTrue(screen.contains("发现新版本") && screen.contains("修复了一些问题") && screen.contains("立即更新"));

        device.tap("btn_confirm");
        assertNull(device.dialog());
        assertEquals("knowction_Official_v1.2.0.apk", Device.download(device.app).getLastPathSegment());
    }

    @Test
    public void leavingTheMainScreenAtOnceLeavesNoUpdateOfferBehind() throws Exception {
        device.signIn("13800000052");
        device.back();
        // The second press returns null because the app is left; the wait that follows lets the
        // armed exit lapse before relaunching.
        assertNull(device.back());
        device.wait(2100);   // a back press arms the exit for 2 s

        device.server.publishVersion("1.2.0", 1, "修复了一些问题");
        device.launch();
        device.waitFor(() -> device.top() instanceof MainV2Activity);
        device.back();
        // The 1.5 s wait gives a late update dialog time to appear; none may show once the app has
        // been left.
        assertNull(device.back());
        device.wait(1500);
        assertNull(device.dialog());
    }
}
