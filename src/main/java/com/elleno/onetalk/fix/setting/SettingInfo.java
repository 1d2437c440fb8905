/*
 * Holds one settings row. Its identity and name are fixed at construction, while clickable and the
 * element array may be set afterwards; SettingAdapter reads them on every bind.
 */
package com.elleno.onetalk.fix.setting;

import com.elleno.util.JsonModal;

/**
 * A row of a settings page: its identity, its name, whether it opens something, and the
 * elements shown on its right (a JSON array: type 1 a text, 2 an image, 3 a seek bar).
 */
public class SettingInfo {
    private final String identity;
    private final String name;
    private boolean clickable;
    /**
     * Null means no elements are shown on the right; clickable stays false until it is set.
     */
    private JsonModal element;

    public SettingInfo(String identity, String name) {
        this.identity = identity;
        this.name = name;
    }

    public String getIdentity() {
        return identity;
    }

    public String getName() {
        return name;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public JsonModal getElement() {
        return element;
    }

    public void setElement(JsonModal element) {
        this.element = element;
    }
}
