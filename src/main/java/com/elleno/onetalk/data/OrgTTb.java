/*
 * Row holder for a table record whose public fields are bound, one each, to the columns named in
 * their @Column annotations, from the uid and the org, parent and root ids to status, order,
 * counts and extras.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

public class OrgTTb {
    /**
     * Every field is typed Object, so each keeps whatever value is assigned to it, with no
     * conversion in this class.
     */
    @Column("uid")
    public Object uid;

    @Column("org_id")
    public Object org_id;

    @Column("parent_org_id")
    public Object parent_org_id;

    @Column("root_org_id")
    public Object root_org_id;

    @Column("status")
    public Object status;

    @Column("modified")
    public Object modified;

    @Column("show_order")
    public Object show_order;

    @Column("org_type")
    public Object org_type;             //组织机构类型

    @Column("org_title")
    public Object org_title;            //组织机构名称

    @Column("person_num")
    public Object person_num;           //组织内人数

    @Column("avatar_modified")
    public Object avatar_modified;

    @Column("sub_org_num")
    public Object sub_org_num;           //子组织数

    @Column("extras")
    public Object extras;
    @Column("chat_flag")
    public Object chat_flag;
}
