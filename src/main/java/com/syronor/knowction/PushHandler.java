package com.syronor.knowction;

public abstract class PushHandler {

    public abstract void request(final String fromUid,
                                 final String messageKey,
                                 final PushMessage message);


    public abstract boolean check(String message);


    public abstract String[] names();


    /**
     * Final, so subclasses cannot redefine equality, which stays Object identity.
     */
    @Override
    public final boolean equals(Object o) {
        return super.equals(o);
    }
}
