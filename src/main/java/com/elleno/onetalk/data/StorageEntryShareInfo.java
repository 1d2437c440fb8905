/*
 * A read-only bean that extends JsonClass, with six private fields that have getters but no setter
 * in this class.
 */
package com.elleno.onetalk.data;

import com.elleno.util.JsonClass;

/**
 * A share of cloud entries: its title, the code to open it, who shared it and when, when it
 * expires, and the token that names it.
 */
public class StorageEntryShareInfo extends JsonClass {
    private String title;
    private String authCode;
    /**
     * Both timestamps are long values, and this class does no unit conversion on them.
     */
    private long expired;
    private long created;
    private String sharerName;
    private String token;

    public String getTitle() {
        return title;
    }

    public String getAuthCode() {
        return authCode;
    }

    public long getExpired() {
        return expired;
    }

    public long getCreated() {
        return created;
    }

    public String getSharerName() {
        return sharerName;
    }

    public String getToken() {
        return token;
    }
}
