/*
 * Base JsonSource holding a mutable JSONObject; getJson returns null until setJson has been
 * called.
 */
package com.syronor.knowction;

import org.json.JSONObject;

public abstract class JsonBackedSource implements JsonSource {

    private JSONObject json;

    @Override
    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
