/*
 * Holds one task-card button read from JSON: title and url for the live button, plus a disable
 * flag and disable_title for its other state. Nothing is set after filling.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * A button of a task card: its title and link, and the title shown once it is disabled.
 */
public class TaskCardButtonInfo extends JsonClass {
    private String title;
    private String url;
    private boolean disable;
    private String disable_title;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDisable() {
        return disable;
    }

    public String getDisable_title() {
        return disable_title;
    }
}
