/*
 * Represents one contact row as public Object fields, each bound by @Column to the column whose
 * name equals the field name. Every column ContactDiff binds (rel_uid, org_id, open_flag,
 * avatar_modified, avatar_type, org_title, user_type, job_title) also appears here. Because the
 * fields are typed Object, a value of any type, or null, can be carried.
 */
package com.elleno.social.data;

import com.elleno.sqlite.Column;

public class ContactTb {
    //用户id
    @Column("uid")
    public Object uid;
    //名称搜索关键字
    @Column("cns")
    public Object cns;
    //联系人id
    @Column("rel_uid")
    public Object rel_uid;
    //联系人类型
    @Column("user_type")
    public Object user_type;
    //联系人状态
    @Column("status")
    public Object status;
    //关系标记
    @Column("relation")
    public Object relation;
    //职称标题
    @Column("job")
    public Object job;
    //联系人昵称
    @Column("nickname")
    public Object nickname;
    //联系人别名
    @Column("alias")
    public Object alias;
    //职位编码
    @Column("job_title")
    public Object job_title;
    //组织机构标识
    @Column("org_id")
    public Object org_id;
    //组织机构名称
    @Column("org_title")
    public Object org_title;
    //组织机构名称搜索关键字
    @Column("org_cns")
    public Object org_cns;
    //头像数据标识
    @Column("avatar_modified")
    public Object avatar_modified;
    //头像图片类型
    @Column("avatar_type")
    public Object avatar_type;
    //修改时间
    @Column("modified")
    public Object modified;
    //公开标记
    @Column("open_flag")
    public Object open_flag;
}
