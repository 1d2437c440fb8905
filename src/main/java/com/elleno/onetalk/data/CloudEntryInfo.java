/*
 * Mutable value object for one cloud entry, holding a title, a modified time value, a driver type,
 * an org id and an entry type. The constructor sets all five and each has its own setter.
 */
package com.elleno.onetalk.data;

import com.elleno.util.JsonClass;

public class CloudEntryInfo extends JsonClass {

    /**
     * No argument is checked, so a null title or orgId is stored as given.
     */
    public CloudEntryInfo(String title, long modified, int driverType, String orgId, int entryType) {
        this.title = title;
        this.modified = modified;
        this.driverType = driverType;
        this.orgId = orgId;
        this.entryType = entryType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The unit of modified is not fixed by this class; it is stored and returned as passed in.
     */
    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public int getDriverType() {
        return driverType;
    }

    public void setDriverType(int driverType) {
        this.driverType = driverType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    private String title;
    private long modified;
    private int driverType;
    private String orgId;
    private int entryType;
}
