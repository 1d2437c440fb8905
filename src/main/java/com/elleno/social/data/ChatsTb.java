/*
 * Represents one chat row as public fields, each bound by @Column to the column of the same name.
 * Fields are typed Object, so any value type or null fits. Every column ChatsDiff binds (chat_id,
 * top_msg, open_flag, ext_flag, members_modified, avatar_modified, avatar_type) also appears here
 * under the same name.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

public class ChatsTb {
    @Column("uid")
    public Object uid;
    @Column("chat_id")
    public Object chat_id;
    @Column("type")
    public Object type;
    @Column("admin")
    public Object admin;
    @Column("member")
    public Object member;
    @Column("title")
    public Object title;
    @Column("alias")
    public Object alias;
    @Column("notice")
    public Object notice;
    @Column("quiet")
    public Object quiet;
    @Column("top")
    public Object top;
    @Column("top_msg")
    public Object top_msg;
    @Column("status")
    public Object status;
    @Column("modified")
    public Object modified;
    @Column("members_modified")
    public Object members_modified;
    @Column("open_flag")
    public Object open_flag;
    @Column("ext_flag")
    public Object ext_flag;
    @Column("avatar_modified")
    public Object avatar_modified;
    @Column("avatar_type")
    public Object avatar_type;
}
