package com.syronor.knowction;

/**
 * Receives events whose name exactly equals getEventName.
 */
public abstract class EventSubscriber {
    /**
     * 检索订阅者的优先级。 数字越高，优先级越高。
     */
    public int getPriority() {
        // Default is 0. EventBus puts higher values first, and equal values keep their
        // registration order.
        return 0;
    }

    /**
     * 检索订阅者对应的事件名。
     */
    public abstract String getEventName();

    /**
     * 处理相应事件的回调。
     *
     * @param e 将事件名称，参数和控制标志包装为记录的事件。
     */
    public abstract void onEvent(Event e);
}
