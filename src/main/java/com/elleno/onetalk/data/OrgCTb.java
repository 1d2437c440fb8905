/*
 * Row type for organization members with eighteen columns, each field named exactly as its column
 * and held as Object. Its columns include all of OrgCDiff's, plus uid, job, status, modified,
 * nickname, mobile, email and cns.
 */
package com.elleno.onetalk.data;

import com.elleno.sqlite.Column;

public class OrgCTb {

    @Column("org_id")
    public Object org_id;
    /**
     * uid and rel_uid are separate columns here, while OrgCDiff maps only rel_uid.
     */
    @Column("uid")
    public Object uid;
    @Column("rel_uid")
    public Object rel_uid;
    @Column("org_title")
    public Object org_title;
    @Column("job")
    public Object job;
    @Column("job_title")
    public Object job_title;
    @Column("avatar_type")
    public Object avatar_type;
    @Column("avatar_modified")
    public Object avatar_modified;
    @Column("show_order")
    public Object show_order;
    @Column("status")
    public Object status;
    @Column("open_flag")
    public Object open_flag;
    @Column("admin_flag")
    public Object admin_flag;
    @Column("modified")
    public Object modified;
    @Column("real_name")
    public Object real_name;
    @Column("nickname")
    public Object nickname;
    @Column("mobile")
    public Object mobile;
    @Column("email")
    public Object email;
    @Column("cns")
    public Object cns;
}
