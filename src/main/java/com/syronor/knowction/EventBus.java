/*
 * Keeps one process-wide list of EventSubscriber objects, sorted by descending priority, and
 * delivers each posted Event to those whose event name matches. post drops null or unnamed events,
 * sends sticky events down a separate path, and otherwise picks the thread from the EventMode
 * before dispatch walks the list. Every read or change of the list synchronizes on the list
 * itself.
 */
package com.syronor.knowction;

import android.os.Handler;
import android.os.Looper;

import com.syronor.knowction.common.event.EventMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventBus {

    /**
     * 注册一个订阅者。 如果订阅者已经注册，则在再次注册时将被删除。 因此，它将始终保持最后一个注册位置。
     * @param subscriber 要注册的订阅者
     */
    public void register(EventSubscriber subscriber) {
        if (subscriber == null) {
            return;
        }

        synchronized (subscribers) {
            // Collections.sort is stable, so a re-registered subscriber ends up last among equal
            // priorities. Example: B(5), A(0), C(0); registering A again gives B, C, A.
            if (subscribers.contains(subscriber)) {
                subscribers.remove(subscriber);
            }

            subscribers.add(subscriber);
            Collections.sort(subscribers, priorityComparator);
        }
    }

    /**
     * 取消注册订阅者。
     *
     * @param subscriber 要注销的订阅者
     */
    public void unregister(EventSubscriber subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    /**
     * 发送事件并触发有序广播。事件名称为空时将丢弃该事件。
     */
    public void post(final Event event) {
        if (event == null) {
            return;
        }

        final String eventName = event.getName();
        if (eventName == null || eventName.length() == 0) {
            return;
        }

        synchronized (subscribers) {

            // Each matching sticky subscriber gets its own new thread, so priority order and the
            // cancel flag play no part, and the method returns before the mode routing below.
            if (event.isSticky()) { //粘性事件处理与普通事件不同，只在发生事件时遍历一遍监听
                for (Object object : subscribers.toArray()) {
                    if (object == null) {
                        continue;
                    }

                    final EventSubscriber subscriber = (EventSubscriber) object;
                    if (eventName.equals(subscriber.getEventName())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    subscriber.onEvent(event);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
                return;
            }
        }
        // A thread without a Looper gets null from myLooper(), so a plain worker thread counts as
        // off the main thread in both checks below.
        EventMode eventMode = event.getMode();
        switch (eventMode) {
            case PostThread:
                dispatch(event);
                break;
            case MainThread:
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    dispatch(event);
                } else {
                    // A caller off the main thread hands the dispatch to AppContext's handler, so
                    // post returns before any subscriber runs.
                    Handler handler = AppContext.getInstance().getHandler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatch(event);
                        }
                    });
                }
                break;
            case BackgroundThread:
                // BackgroundThread spawns a thread only when posted from the main thread; from any
                // other thread, dispatch runs on the caller.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dispatch(event);
                        }
                    }).start();
                } else {
                    dispatch(event);
                }
                break;
            default:
                throw new IllegalStateException("Unknown EventMode!");
        }
    }

    /**
     * The lock is held across all callbacks, so dispatches from different threads run one after
     * another. Iterating a toArray snapshot lets a callback register or unregister on the same
     * thread through the reentrant lock. A throwing subscriber is only logged, and a canceled
     * event stops the walk.
     */
    private void dispatch(Event event) {
        synchronized (subscribers) {
            String eventName = event.getName();

            for (Object object : subscribers.toArray()) {
                if (event.isCanceled()) {
                    break;
                }

                if (object == null) {
                    continue;
                }

                EventSubscriber subscriber = (EventSubscriber) object;
                if (eventName.equals(subscriber.getEventName())) {
                    try {
                        subscriber.onEvent(event);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 全局事件总线
     */
    public static EventBus getInstance() {
        return Holder.INSTANCE;
    }

    private final List<EventSubscriber> subscribers = new ArrayList<>(16);      //订阅者集合
    private Comparator<EventSubscriber> priorityComparator = new Comparator<EventSubscriber>() {
        @Override
        public int compare(EventSubscriber o1, EventSubscriber o2) {
            return compareSubscribers(o1, o2);
        }

        public int compareSubscribers(EventSubscriber o1, EventSubscriber o2) {
            if (o1 == null || o2 == null) {
                return 0;
            }
            // Subtracting o1 from o2 puts higher priorities first: comparing 10 with 3 gives 3 -
            // 10 = -7, so the priority-10 subscriber sorts ahead.
            return o2.getPriority() - o1.getPriority();
        }
    };

    private EventBus() {
    }

    /**
     * 实际的单例类
     */
    static class Holder {
        /**
         * The nested holder class creates the instance on the first getInstance call, through
         * class initialisation.
         */
        private static final EventBus INSTANCE = new EventBus();
    }
}
