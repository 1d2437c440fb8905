/*
 * Row type for organization entries with ten columns, including parent_org_id and root_org_id plus
 * sub_org_num and person_num counts. Camel-case fields map to snake_case columns, and all values
 * are held as Object.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

public class OrgTDiff {

    @Column("org_id")
    public Object orgId;
    @Column("org_title")
    public Object orgTitle;
    @Column("avatar_modified")
    public Object avatarModified;
    @Column("org_type")
    public Object orgType;
    @Column("root_org_id")
    public Object rootOrgId;
    @Column("parent_org_id")
    public Object parentOrgId;
    @Column("chat_flag")
    public Object chatFlag;
    @Column("sub_org_num")
    public Object subOrgNum;
    @Column("person_num")
    public Object personNum;
    @Column("show_order")
    public Object showOrder;

}
