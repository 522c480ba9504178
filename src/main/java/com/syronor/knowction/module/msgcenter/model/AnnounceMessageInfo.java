package com.syronor.knowction.module.msgcenter.model;

import org.litepal.crud.DataSupport;

/**
 * An announcement of the message centre, cached in the local database.
 */
public class AnnounceMessageInfo extends DataSupport {

    private String title;

    private String content;

    private long insertTime;

    private int type;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getInsertTime() {
        return insertTime;
    }

    public int getType() {
        return type;
    }
}
