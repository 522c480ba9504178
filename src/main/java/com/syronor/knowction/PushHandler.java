/*
 * Abstract base whose subclasses supply request, check and names; equals is final and keeps
 * Object's identity comparison, so subclasses cannot redefine it.
 */
package com.syronor.knowction;

public abstract class PushHandler {

    public abstract void request(final String action,
                                 final String type,
                                 final PushMessage message);


    public abstract boolean check(String type);


    public abstract String[] names();


    @Override
    public final boolean equals(Object o) {
        return super.equals(o);
    }
}
