/*
 * Holds one call record filled by key from a search result's props, so field names, s_ prefixes
 * included, must match those keys. Fields from props have getters only, while type, actors,
 * actorsName, title and the times have setters for values taken from elsewhere.
 */
package com.elleno.onetalk.fix.talk;

import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;

/**
 * A call record, from the "props" of a search result item: type (0 one-to-one), state (1 and 2
 * answered, 3 missed, 4 refused), sub, duration in seconds, the caller and callee, the parties,
 * the call's application and session; title and times come from the item itself.
 */
public class TalkRecordInfo extends JsonClass {
    private int type;
    private int state;
    private int sub;
    private int duration;
    private String s_from_id;
    private String s_from_name;
    private String s_to_id;
    private String s_to_name;
    private String s_rtcapp;
    private String s_rtcappsid;
    private String s_sid;
    private int rtcmeeting;
    private boolean drawpad;
    /**
     * The parties are kept as a raw JSON array that setActors can replace. actorsName is a
     * separate string and is not derived from actors here.
     */
    private JsonModal actors;
    private String actorsName;
    private String title;
    private long created;
    private long begin;
    private long end;

    public int getType() {
        return type;
    }

    /**
     * type has a setter beside its filled value, so a caller can override it after filling.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public int getSub() {
        return sub;
    }

    public int getDuration() {
        return duration;
    }

    public String getS_from_id() {
        return s_from_id;
    }

    public String getS_from_name() {
        return s_from_name;
    }

    public String getS_to_id() {
        return s_to_id;
    }

    public String getS_to_name() {
        return s_to_name;
    }

    public String getS_rtcapp() {
        return s_rtcapp;
    }

    public String getS_rtcappsid() {
        return s_rtcappsid;
    }

    public String getS_sid() {
        return s_sid;
    }

    public int getRtcmeeting() {
        return rtcmeeting;
    }

    public boolean isDrawpad() {
        return drawpad;
    }

    public JsonModal getActors() {
        return actors;
    }

    public void setActors(JsonModal actors) {
        this.actors = actors;
    }

    public String getActorsName() {
        return actorsName;
    }

    public void setActorsName(String actorsName) {
        this.actorsName = actorsName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
