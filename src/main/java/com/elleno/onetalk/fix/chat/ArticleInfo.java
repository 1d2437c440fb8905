/*
 * Holds one article read through JsonClass, with getters only for its id, title, link url and
 * picture url.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * One article of an article-list message.
 */
public class ArticleInfo extends JsonClass {
    private String id;
    private String title;
    private String url;
    private String picurl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getPicurl() {
        return picurl;
    }
}
