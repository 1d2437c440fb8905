package com.elleno.social.data;

import com.elleno.sqlite.Column;

/**
 * 联系人列表字段对象
 * 只有少量字段可以修改
 */
public class ContactDiff {
    //用户id
    @Column("rel_uid")
    public Object uid;
    //组织机构标识
    @Column("org_id")
    public Object orgId;
    //openFlag
    @Column("open_flag")
    public Object openFlag;
    //avatarModified
    @Column("avatar_modified")
    public Object avatarModified;
    //avatarType
    @Column("avatar_type")
    public Object avatarType;
    //组织机构显示
    @Column("org_title")
    public Object orgTitle;
    //联系人类型
    @Column("user_type")
    public Object userType;
    //职位编码
    @Column("job_title")
    public Object jobTitle;
}
