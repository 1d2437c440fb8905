/*
 * Holds a call party's id and name, filled from JSON by key and read-only.
 */
package com.elleno.onetalk.fix.talk;

import com.elleno.util.JsonClass;

/**
 * A party of a recorded call.
 */
public class ActorsInfo extends JsonClass {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
