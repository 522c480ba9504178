/*
 * Push message source that keeps a Bundle; its JSON comes from the inherited setter.
 */
package com.syronor.knowction;

import android.os.Bundle;

public class BundleMessage extends JsonBackedSource {

    private Bundle bundle;

    public BundleMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
