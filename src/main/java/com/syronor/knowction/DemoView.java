/*
 * Toolbar-wrapped screen built from activity_demo. It shows a success toast and supplies the two
 * button ids that its owner wires to click handlers.
 */
package com.syronor.knowction;

import android.widget.Toast;

public class DemoView extends ToolbarContainer {
    public DemoView() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_demo;
    }

    public void showSuccessToast() {
        // Uses the context given through setContext, so setContext must be called before this.
        Toast.makeText(this.getContext(), "获取数据成功", Toast.LENGTH_SHORT).show();
    }

    public int[] getClickViewIds() {
        return new int[]{R.id.bt_click, R.id.bt_click_dialog};
    }
}
