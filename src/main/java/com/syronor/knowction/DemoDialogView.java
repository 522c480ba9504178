/*
 * Toolbar-wrapped screen whose content is inflated from activity_demo_dialog.
 */
package com.syronor.knowction;

public class DemoDialogView extends ToolbarContainer {
    public DemoDialogView() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_demo_dialog;
    }
}
