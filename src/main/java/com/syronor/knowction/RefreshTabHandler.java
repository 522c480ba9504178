/*
 * Forwards "refresh_and_jump_main_tab" events to a listener, expecting exactly two parameters: a
 * boolean jump flag followed by an int tab index.
 */
package com.syronor.knowction;

public class RefreshTabHandler extends EventSubscriber{

    private TabSwitchListener listener;

    public RefreshTabHandler(TabSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public String getEventName() {
        return "refresh_and_jump_main_tab";
    }

    @Override
    public void onEvent(Event event) {
        // Any other parameter count is ignored; a parameter of the wrong type at either position
        // makes the casts below throw.
        if (event==null||event.getParams().length!=2){
            return;
        }
        boolean jumpToQuest = (boolean) event.getParams()[0];
        int tabIndex = (int)event.getParams()[1];
        if (listener!=null){
            listener.onRefresh(jumpToQuest,tabIndex);
        }
    }

    public interface TabSwitchListener {
        void onRefresh(boolean jumpToQuest,int tabIndex);
    }
}
