/*
 * Row type with ten organization-member columns; camel-case fields map to snake_case column names,
 * rel_uid is exposed as uid, and every value is held as Object.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

public class OrgCDiff {

    @Column("org_id")
    public Object orgId;
    @Column("rel_uid")
    public Object uid;
    @Column("org_title")
    public Object orgTitle;
    @Column("job_title")
    public Object jobTitle;
    @Column("real_name")
    public Object realName;
    @Column("avatar_type")
    public Object avatarType;
    @Column("avatar_modified")
    public Object avatarModified;
    @Column("show_order")
    public Object showOrder;
    @Column("open_flag")
    public Object openFlag;
    @Column("admin_flag")
    public Object adminFlag;

}
