/*
 * Holds a topic read through JsonClass, offering only getters for its id, its title and the fixed
 * flag.
 */
package com.elleno.onetalk.data;

import com.elleno.util.JsonClass;

/**
 * A topic (tab of the market page); a fixed topic cannot be moved or removed by the user.
 */
public class TopicInfo extends JsonClass {
    private String id;
    private String title;
    private boolean fixed;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFixed() {
        return fixed;
    }
}
