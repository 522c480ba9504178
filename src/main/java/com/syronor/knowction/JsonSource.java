/*
 * Supplies the JSON object that a push message reads through PushMessage.getJson.
 */
package com.syronor.knowction;

import org.json.JSONObject;

public interface JsonSource {
    /**
     * 获取通知实体对象
     */

    JSONObject getJson();
}
