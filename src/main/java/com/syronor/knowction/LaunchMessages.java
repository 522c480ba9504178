/*
 * Response for a launch command that uses only the base response fields from a Bundle.
 */
package com.syronor.knowction;

import android.os.Bundle;

public class LaunchMessages {
    public static class LaunchResponse extends BaseResponse {
        public LaunchResponse() {
        }

        public LaunchResponse(Bundle bundle) {
            readFromBundle(bundle);
        }

        @Override
        public int getType() {
            return 17;
        }

        @Override
        public void readFromBundle(Bundle bundle) {
            // Reads no extra keys, so it behaves like BaseResponse.readFromBundle.
            super.readFromBundle(bundle);
        }
    }
}
