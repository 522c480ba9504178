/*
 * Carries an event name and its parameters, together with the thread mode (MainThread unless
 * changed) and the cancel and sticky flags that EventBus reads when posting.
 */
package com.syronor.knowction;

import com.syronor.knowction.common.event.EventMode;

public class Event {
    public Event(String name) {
        this.name = name;
    }

    /**
     * The varargs array is stored as passed, so a caller that keeps a reference to the array can
     * still change the parameters.
     */
    public Event(String name, Object... params) {
        this(name);
        this.params = params;
    }

    public String getName() {
        return name;
    }


    public void setParams(Object... params) {
        this.params = params;
    }

    /**
     * 获取事件参数列表。
     */
    public synchronized Object[] getParams() {
        return params;
    }

    /**
     * 是否应当取消事件的调度。
     */
    public boolean isCanceled() {
        return canceled;
    }


    /**
     * 检索与事件关联的线程模式。
     */
    public EventMode getMode() {
        return mode;
    }

    /**
     * 是否是粘性事件
     */
    public boolean isSticky() {
        return sticky;
    }

    private EventMode mode = EventMode.MainThread;
    private final String name;

    private Object[] params;
    private boolean canceled;
    private boolean sticky;
}
