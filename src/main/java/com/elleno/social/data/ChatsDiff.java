/*
 * Binds chat_id and six more chat columns to public Object fields through @Column, so each field
 * can hold a value of any type or null.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

/**
 * 会话列表字段对象
 * 只有少量字段可以修改
 */
public class ChatsDiff {
    @Column("chat_id")
    public Object id;
    @Column("top_msg")
    public Object topMsg;
    @Column("open_flag")
    public Object openFlag;
    @Column("ext_flag")
    public Object extFlag;
    @Column("members_modified")
    public Object membersModified;
    @Column("avatar_modified")
    public Object avatarModified;
    @Column("avatar_type")
    public Object avatarType;
}
