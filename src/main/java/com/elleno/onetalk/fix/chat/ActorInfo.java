/*
 * Holds an invitee read through JsonClass, with getters and setters for its id, name and role.
 * There is an empty constructor and one that sets all three fields at once.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * An invitee of an event or a meeting: id, name and role (0 invitee).
 */
public class ActorInfo extends JsonClass {
    private String actorId;
    private String actorName;
    /**
     * 0 marks an invitee. No other values are defined in this class.
     */
    private int role;

    public ActorInfo() {
    }

    public ActorInfo(String actorId, String actorName, int role) {
        this.actorId = actorId;
        this.actorName = actorName;
        this.role = role;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(String actorId) {
        this.actorId = actorId;
    }

    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
