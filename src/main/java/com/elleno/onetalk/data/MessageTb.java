/*
 * Row type for a message table: each public field is bound by @Column to the column of the same
 * name and typed Object, so any stored value type can be held.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

public class MessageTb
{
    @Column("cid")
    public Object cid;
    @Column("ack")
    public Object ack;
    @Column("format")
    public Object format;
    @Column("ctype")
    public Object ctype;
    @Column("title")
    public Object title;
    @Column("content")
    public Object content;
    @Column("origin")
    public Object origin;
    @Column("extras")
    public Object extras;
    @Column("modified")
    public Object modified;
    @Column("from")
    public Object from;
    @Column("ref")
    public Object ref;
    @Column("chat_id")
    public Object chat_id;
}
