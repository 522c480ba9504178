package com.syronor.knowction.common.event;

/**
 * 事件运行类型
 */

public enum EventMode {
    /**
     * Each constant names the thread an event handler is run on.
     */
    PostThread, //发送事件的线程
    MainThread, //主线程
    BackgroundThread;//后台线程
}
