/*
 * Contract for registering push handlers and routing a push, given by action, type and message, to
 * them.
 */
package com.syronor.knowction;

public interface PushRouter {
    /**
     * 向事件总行器对象添加指定名称的事件侦听器
     */
    void addListener(PushHandler handler);

    /**
     * 从事件总行器对象中移除指定名称的事件侦听器
     */
    void removeListener(PushHandler handler);

    /**
     * 触发事件
     */
    void dispatch(String action,String type,PushMessage message);

}
