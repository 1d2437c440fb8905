/*
 * Bundles a registry key, a PushService, an authorization flag and a growable byte buffer. Bytes
 * written into the buffer accumulate until read() or clear() empties it. close() permanently
 * discards the buffer, and isAvailable() reports whether that has happened.
 */
package com.elleno.push;

import java.io.ByteArrayOutputStream;

public class PushAttaches {

    private String key;
    private PushService service;
    private boolean authorize;
    /**
     * close() sets this to null; after that isAvailable() is false and every buffer method throws
     * NullPointerException.
     */
    private ByteArrayOutputStream buf = new ByteArrayOutputStream();
    
    public PushAttaches() {
    }
    
    public PushAttaches(String key, PushService service) {
        this.key = key;
        this.service = service;
    }
    
    public String getKey() {
        return this.key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    
    public PushService getService() {
        return this.service;
    }
    public void setService(PushService service) {
        this.service = service;
    }
    
    public boolean isAuthorize() {
        return authorize;
    }
    public void setAuthorize(boolean authorize) {
        this.authorize = authorize;
    }
    
    public int size() {
        return buf.size();
    }
    /**
     * Returns a copy of everything buffered so far and leaves the buffer intact, unlike read(),
     * which also resets it.
     */
    public byte[] flip() {
        return buf.toByteArray();
    }
    public byte[] read() {
    	byte[] data = buf.toByteArray();
    	buf.reset();
    	return data;
    }
    public void write(int b) {
        buf.write(b);
    }
    public void write(byte[] b, int off, int len) {
        buf.write(b, off, len);
    }
    public void clear() {
        buf.reset();
    }
    /**
     * ByteArrayOutputStream.close() has no effect, so setting buf to null is what actually marks
     * this object closed.
     */
    public void close() throws Exception {
        buf.close();
        buf = null;
    }
    
    public boolean isAvailable() {
        return buf != null;
    }
}
