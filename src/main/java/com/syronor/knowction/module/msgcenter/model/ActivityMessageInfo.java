/*
 * A message-centre activity message stored in the local database through LitePal's DataSupport.
 * Its fields are private, have no setters and are read back through the getters.
 */
package com.syronor.knowction.module.msgcenter.model;

import org.litepal.crud.DataSupport;

/**
 * An activity message of the message centre, cached in the local database.
 */
public class ActivityMessageInfo extends DataSupport {

    private String title;

    private String content;

    private String imageUrl;

    private String detailUrl;

    private long messageData;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public long getMessageData() {
        return messageData;
    }
}
