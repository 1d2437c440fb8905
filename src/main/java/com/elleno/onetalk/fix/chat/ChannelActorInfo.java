/*
 * Holds one group member as the JSON gives it; eid and title are read-only, and join is the only
 * field meant to change after filling.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * A person in the face-to-face group channel, and whether they join the group.
 */
public class ChannelActorInfo extends JsonClass {
    private String eid;
    private String title;
    private boolean join;

    public String getEid() {
        return eid;
    }

    public String getTitle() {
        return title;
    }

    public boolean isJoin() {
        return join;
    }

    public void setJoin(boolean join) {
        this.join = join;
    }
}
