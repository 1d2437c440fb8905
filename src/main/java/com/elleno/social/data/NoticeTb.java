/*
 * Holds one notice row as public Object fields, each bound by @Column to the same-named column, so
 * any value type or null fits.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

public class NoticeTb {
    //用户id
    @Column("uid")
    public Object uid;
    @Column("cid")
    public Object cid;
    @Column("mtype")
    public Object mtype;
    @Column("ctype")
    public Object ctype;
    @Column("title")
    public Object title;
    @Column("content")
    public Object content;
    @Column("status")
    public Object status;
    //extras
    @Column("extras")
    public Object extras;
    @Column("created")
    public Object created;
}
