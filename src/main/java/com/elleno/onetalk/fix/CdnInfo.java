/*
 * Describes an uploaded CDN file read through JsonClass. title and mime have setters so a caller
 * can replace them after the upload. cid, url, s_url and size have getters only.
 */
package com.elleno.onetalk.fix;

import com.elleno.util.JsonClass;

/**
 * A file on the CDN as an upload returns it: cid, title, url, small-image url, size and MIME type.
 */
public class CdnInfo extends JsonClass {
    private String cid;
    private String title;
    private String url;
    private String s_url;
    private long size;
    private String mime;

    public String getCid() {
        return cid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getS_url() {
        return s_url;
    }

    public long getSize() {
        return size;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }
}
