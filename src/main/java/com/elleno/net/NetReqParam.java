/*
 * An immutable holder of a method name and an optional flat parameter array.
 */
package com.elleno.net;

/**
 * A parameter request: the method plus flat name/value params (query for GET/DELETE/HEAD/OPTIONS,
 * form body for POST/PUT).
 */
public class NetReqParam {

    private String method;
    /**
     * Null when the object is built with the one-argument constructor; FavoriteAjwx also passes
     * null explicitly.
     */
    private String[] params;

    public NetReqParam(String method) {
        this.method = method;
    }

    public NetReqParam(String method, String[] params) {
        this.method = method;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public String[] getParams() {
        return params;
    }
}
