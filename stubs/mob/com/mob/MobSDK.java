// Stands for MobTech's MobSDK: only its init. No Mob service runs here, so there is nothing to start.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}
