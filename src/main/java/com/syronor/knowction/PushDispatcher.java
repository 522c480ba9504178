/*
 * Singleton router that keeps the registered push handlers and passes each dispatched push to
 * those whose check accepts the type and whose names include the action. Handlers are kept in a
 * synchronized list without duplicates and iterated over a snapshot. A throwable from one handler
 * is printed without stopping the rest. A null action or message is ignored.
 */
package com.syronor.knowction;

import java.util.List;
import java.util.Vector;

public class PushDispatcher implements PushRouter {

    private List<PushHandler> listeners = new Vector<>(8);


    private List<Object> pendingObjects = new Vector<>(4);


    /**
     * Private, so the instance created by InstanceHolder is the only one.
     */
    private PushDispatcher() {
    }

    public static PushRouter getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void addListener(PushHandler listener) {
        //避免多次添加相同的handler侦听器
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(PushHandler listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void dispatch(String action, String type, PushMessage message) {
        //检查事件名称与事件参数是否正常
        if (action != null && message != null) {
            Logger.debug("knowction", "message action=" + action + ", type=" + type + ", message=" + message);
            //复制侦听器对象数组引用
            PushHandler listenersArray[] = new PushHandler[listeners.size()];
            listeners.toArray(listenersArray);

            //触发事件
            for (PushHandler listener : listenersArray) {
                // check runs before names; for example with type "15" only a handler whose check
                // accepts "15" goes on to the action match.
                if (listener.check(type)) {
                    String[] names = listener.names();//获取侦听器要侦听的事件Action名称
                    if (names == null || names.length == 0) {//如果没有指定侦听的事件，则侦听器不侦听任何事件
                        continue;
                    }
                    //匹配事件动作名称列表，如果指定的事件列表有任意一个事件名称与此次传入的事件名称一致，侦听器将侦听该事件被触发后的事件
                    for (String name : names) {
                        if (action.equals(name)) {
                            //调用侦听器的request()方法触发事件回调
                            try {
                                //事件触发执行
                                listener.request(action, type, message);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            // Stopping after the first match runs request at most once per handler
                            // even if names repeats the action.
                            break;//跳出for循环
                        }
                    }
                }
            }
        }
    }

    /**
     * 事件总行器的内部单例实例类，这里达到了懒加载事件总行器对象的目的
     */
    static final class InstanceHolder {
        //事件总行器的内部唯一
        static PushDispatcher instance = new PushDispatcher();
    }
}
