/*
 * An immutable holder of a method, a body object and an optional content type, set only through
 * the constructors.
 */
package com.elleno.net;

/**
 * A body request: the method, the body (File, byte[] or any object sent as text) and an optional
 * content type.
 */
public class NetReqBody {

    private String method;
    /**
     * Typed as Object so that any of the body kinds fits.
     */
    private Object body;
    /**
     * Null when the object is built with the two-argument constructor.
     */
    private String contentType;

    public NetReqBody(String method, Object body) {
        this.method = method;
        this.body = body;
    }

    public NetReqBody(String method, Object body, String contentType) {
        this.method = method;
        this.body = body;
        this.contentType = contentType;
    }

    public String getMethod() {
        return method;
    }

    public Object getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }
}
