/*
 * Static shortcut that forwards a push to the dispatcher singleton.
 */
package com.syronor.knowction;

public class PushHelper {
    public static void dispatchMessage(String action, String type, PushMessage message) throws Exception{
         PushDispatcher.getInstance().dispatch(action,type,message);
    }
}
