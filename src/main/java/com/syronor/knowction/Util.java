package com.syronor.knowction;

import android.os.Bundle;

/**
 * Bundle reading for BaseRequest: a missing bundle or a failed read gives null.
 */
class Util {

    static String getString(Bundle bundle, String key) {
        if (bundle == null) return null;
        try {
            return bundle.getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
