/*
 * Registers the new-issue, login-expired and notification-open handlers with the dispatcher;
 * pushes dispatched before this call reach none of them.
 */
package com.syronor.knowction;

public class PushRegistrar {

    public static void registerHandlers(){
        PushRouter pushRouter=PushDispatcher.getInstance();
        pushRouter.addListener(new NewIssueHandler());
        pushRouter.addListener(new LoginExpiredHandler());
        pushRouter.addListener(new NotificationOpenHandler());
    }
}
