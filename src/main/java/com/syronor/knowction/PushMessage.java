/*
 * Wraps a JsonSource so handlers read the payload through getJson, which asks the source on every
 * call.
 */
package com.syronor.knowction;

import org.json.JSONObject;

public class PushMessage {

    private JsonSource source;

    public PushMessage(JsonSource source) {
        this.source = source;
    }

    public JSONObject getJson() {
        return source.getJson();
    }
}
