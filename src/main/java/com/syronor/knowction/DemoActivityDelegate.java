/*
 * Shows the success toast on the given view and ignores a null view.
 */
package com.syronor.knowction;

public class DemoActivityDelegate implements ActivityDelegate {
    public DemoActivityDelegate() {
    }

    public void dispatchResult(DemoView view) {
        if (view != null) {
            view.showSuccessToast();
        }

    }
}
