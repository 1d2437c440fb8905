/*
 * Describes one cloud storage entry read through JsonClass, and tells the multi-type list adapter
 * which row layout to use. The getters only return the stored fields. getItemType works the type
 * out again on each call: an etype of 0 always gives a folder row, and any other etype is sorted
 * by the extension after the last dot of the title.
 */
package com.elleno.onetalk.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;

import java.util.Locale;

/**
 * A cloud entry (folder when etype is 0, otherwise a file). Its item type picks the list row:
 * 0 folder, 1 other file, 2 document, 3 image, 4 video, 5 audio (from the title's extension).
 */
public class StorageInfo extends JsonClass implements MultiItemEntity {
    /**
     * Extensions are kept in lower case without the dot. getItemType tests IMAGE, VIDEO, AUDIO and
     * then DOC, so an extension placed in two tables would take the earlier type.
     */
    private static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"};
    private static final String[] VIDEO = {"mp4", "mov", "avi", "mkv", "3gp", "wmv", "flv", "m4v", "webm"};
    private static final String[] AUDIO = {"mp3", "wav", "aac", "amr", "m4a", "ogg", "flac", "wma"};
    private static final String[] DOC = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt",
            "wps", "csv", "rtf", "md"};

    private String id;
    private String title;
    private int etype;
    private long size;
    private String url;
    private String surl;
    private JsonModal extras;
    private long modified;
    private String creatorName;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getEtype() {
        return etype;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getSurl() {
        return surl;
    }

    public JsonModal getExtras() {
        return extras;
    }

    public long getModified() {
        return modified;
    }

    public String getCreatorName() {
        return creatorName;
    }

    /**
     * This is an exact, case-sensitive match, so the caller must lower-case ext before passing it
     * in.
     */
    private static boolean isOf(String ext, String[] list) {
        for (String item : list) {
            if (item.equals(ext)) return true;
        }
        return false;
    }

    @Override
    public int getItemType() {
        // Example: "Report.Final.PDF" takes "PDF" after the last dot, lower-cases it to "pdf" and
        // returns 2. "README" has no dot and a title such as "a." ends in a dot, so ext stays
        // empty, matches no table and returns 1. Locale.US keeps the lower-casing the same on
        // every device locale.
        if (etype == 0) return 0;
        String ext = "";
        if (title != null) {
            int dot = title.lastIndexOf('.');
            if (dot != -1) ext = title.substring(dot + 1).toLowerCase(Locale.US);
        }
        if (isOf(ext, IMAGE)) return 3;
        if (isOf(ext, VIDEO)) return 4;
        if (isOf(ext, AUDIO)) return 5;
        if (isOf(ext, DOC)) return 2;
        return 1;
    }
}
