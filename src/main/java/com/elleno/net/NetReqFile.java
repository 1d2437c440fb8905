/*
 * An immutable pair of a source address and a destination file path, both kept as strings.
 */
package com.elleno.net;

/**
 * One download of a NetDownload queue: the address and the local file path it is written to.
 */
public class NetReqFile {

    private String url;
    /**
     * Kept as a path string; nothing here checks the path or creates the file.
     */
    private String file;

    public NetReqFile(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}
