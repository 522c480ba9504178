/*
 * Checks that a push dispatched through PushHelper reaches a listener on the PushDispatcher
 * singleton only when the handler's check accepts the type and its names include the action.
 * RecordingHandler logs each delivery as "action/type/k". The test registers one handler twice and
 * lists "opened" twice in its names, then dispatches once with a message and once with null.
 * Exactly one record must result. Listeners are removed in a finally block because the dispatcher
 * is shared and would otherwise keep them for later tests.
 */
package com.syronor.knowction;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushDispatcherTest {

    static class RecordingHandler extends PushHandler {
        final String type;
        final String[] names;
        final List<String> received = new ArrayList<>();

        RecordingHandler(String type, String... names) {
            this.type = type;
            this.names = names;
        }

        @Override
        public void request(String action, String type, PushMessage message) {
            // Records "action/type/value of k", so a delivery of {"k":"v"} for opened/15 reads
            // "opened/15/v".
            received.add(action + "/" + type + "/" + message.getJson().optString("k"));
        }

        @Override
        public boolean check(String type) {
            return this.type.equals(type);
        }

        @Override
        public String[] names() {
            return names;
        }
    }

    @Test
    public void dispatchReachesOnlyTheHandlerWhoseTypeAndActionMatch() throws Exception {
        // The duplicate "opened" here and the second addListener below make a single record assert
        // that neither duplication causes a double delivery.
        RecordingHandler match = new RecordingHandler("15", "opened", "received", "opened");
        RecordingHandler otherType = new RecordingHandler("16", "opened");
        RecordingHandler otherAction = new RecordingHandler("15", "registered");
        PushRouter router = PushDispatcher.getInstance();
        router.addListener(match);
        router.addListener(match);
        router.addListener(otherType);
        router.addListener(otherAction);
        try {
            BundleMessage msg = new BundleMessage(new Bundle());
            msg.setJson(new JSONObject().put("k", "v"));
            PushHelper.dispatchMessage("opened", "15", new PushMessage(msg));
            // The size assertion of 1 below requires that this null-message dispatch reaches no
            // handler.
            PushHelper.dispatchMessage("opened", "15", null);

            assertEquals(1, match.received.size());
            assertEquals("opened/15/v", match.received.get(0));
            assertEquals(0, otherType.received.size());
            assertEquals(0, otherAction.received.size());
        } finally {
            router.removeListener(match);
            router.removeListener(otherType);
            router.removeListener(otherAction);
        }
    }
}
