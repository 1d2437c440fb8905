/*
 * Records one level of a folder trail as an immutable pair: title for display and parentId for
 * stepping back to the folder that holds it.
 */
package com.elleno.onetalk.fix.cloud;

/**
 * A folder left behind while browsing down: its title and the id of the folder that holds it.
 */
public class PathInfo {
    private final String title;
    private final String parentId;

    public PathInfo(String title, String parentId) {
        this.title = title;
        this.parentId = parentId;
    }

    public String getTitle() {
        return title;
    }

    public String getParentId() {
        return parentId;
    }
}
