/*
 * Carries the details of one update for the update dialog and its download. url, file and fileName
 * have setters so a caller can fill or change them. name, msg and forced have getters only.
 */
package com.elleno.onetalk.data;

import com.elleno.util.JsonClass;

/**
 * An available app update as UpdateUtil reports it: where to download it (url), the local file
 * and its shown name, the dialog title (name) and text (msg), and whether it is forced.
 */
public class UpdateInfo extends JsonClass {
    /**
     * Only these three fields can be changed from outside. The dialog text and the forced flag
     * cannot be changed through this class.
     */
    private String url;
    private String file;
    private String fileName;
    private String name;
    private String msg;
    private boolean forced;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isForced() {
        return forced;
    }
}
