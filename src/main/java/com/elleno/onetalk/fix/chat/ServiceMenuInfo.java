/*
 * Holds a menu entry's title and url, read from JSON by key and never set afterwards.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * An entry of a service chat's menu.
 */
public class ServiceMenuInfo extends JsonClass {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
