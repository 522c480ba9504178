package com.syronor.knowction;

import com.syronor.knowction.CommonResources.LayoutResources;

/**
 * Toolbar screen whose content is inflated from activity_demo_dialog.
 */
public class DemoDialogView extends ToolbarContainer {
    public DemoDialogView() {
    }

    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_demo_dialog;
    }
}
