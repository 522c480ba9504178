/*
 * Drives DemoActivity under Robolectric: its toolbar shows and a click raises the expected toast.
 * The dialog button then starts DemoDialogActivity, which is built from that captured intent and
 * checked for a hidden toolbar and a window seven tenths of the screen wide.
 */
package com.syronor.demo.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.syronor.knowction.R;
import com.syronor.knowction.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {

    @Test
    public void toolbarToastAndDialogScreen() throws Exception {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class, new Intent()).setup().get();
        assertEquals(View.VISIBLE, demo.findViewById(R.id.layout_toolbar).getVisibility());

        demo.findViewById(R.id.bt_click).performClick();
        assertEquals("获取数据成功", ShadowToast.getTextOfLatestToast());

        // Every debounced view shares one 500 ms window.
        Thread.sleep(600);
        demo.findViewById(R.id.bt_click_dialog).performClick();
        Intent started = shadowOf(demo).getNextStartedActivity();
        assertEquals(DemoDialogActivity.class.getName(), started.getComponent().getClassName());

        // The intent is the one the click started, so any extras it set reach the dialog screen.
        DemoDialogActivity dialog = Robolectric.buildActivity(DemoDialogActivity.class, started).setup().get();
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_toolbar).getVisibility());
        // Integer arithmetic gives the expected width; for example, a 1080 px screen gives 756.
        assertEquals(ScreenUtils.getScreenWidth() * 7 / 10, dialog.getWindow().getAttributes().width);
    }
}
