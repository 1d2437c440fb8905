/*
 * Edits one member of an organization or department: onLoad fills the job-title field and the
 * admin flag from local contact data, falling back to OrgUtil.getPublic. A title-bar tap arrives
 * through onMessage as "onClickHead" and sends the edited title and flag. The delete view sends a
 * removal request. Both requests share isLock, so only one can be outstanding, and the
 * onUpdateMember and onDeleteMember callbacks clear it.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

public class AuxiContactMgrMemPage implements AuxiPort, AuxiPost, View.OnClickListener {
    private String orgId;
    private String uid;

    private AuxiModal     modal;
    /**
     * Set once in onLoad; later used to run requests, post the refresh entry and finish the
     * screen.
     */
    private CoreActivity main;
    /**
     * Set just before a request is sent and cleared in its callback, so repeated taps cannot send
     * duplicate requests.
     */
    private boolean      isLock;

    private EditText  mEtJob;
    private ImageView mIvSwitchAdmin;
    /**
     * Starts from the loaded admin_flag and is sent on save even though its switch row is hidden.
     */
    private boolean   isAdmin;

    @Override
    public View onLoad(Object agent, int counter, int maxCount, JsonModal extra) {
        modal = new AuxiModal(agent);
        main = modal.getMain();
        // orgId and uid select the member and go into every request this page sends.
        orgId = extra.optString("orgId");
        uid = extra.optString("uid");

        int xmlId = R.layout.auxi_contact_mgr_mem;
        AuxiLinear root = (AuxiLinear) modal.getScaledLayout(xmlId);
        root.setAgency(this);

        root.findViewById(R.id.tv_delete).setOnClickListener(this);

        mIvSwitchAdmin = (ImageView) root.findViewById(R.id.iv_switch);
        mIvSwitchAdmin.setOnClickListener(this);
        // 隐藏管理员开关
        ((View) mIvSwitchAdmin.getParent()).setVisibility(View.GONE);

        mEtJob = (EditText) root.findViewById(R.id.et_job);

        CoreInfo core = main.getSetting();
        JsonModal per = core.getContactAtOrg(orgId, uid);
        // Falls back to the public record when the member is not in the local contact data.
        if (per == null) per = OrgUtil.getPublic(orgId, uid);
        if (per != null) {
            String jobTitle = per.optString("job_title");
            if (jobTitle != null) {
                mEtJob.setText(jobTitle);
                // Puts the cursor after the loaded title so the user can append to it.
                mEtJob.setSelection(jobTitle.length());
            }
            int adminFlag = per.optInt("admin_flag");
            // Any non-zero flag counts as admin, e.g. 1 or 2 both turn the switch on.
            if (adminFlag != 0) {
                isAdmin = true;
                mIvSwitchAdmin.setImageResource(R.drawable.switch_on);
            }
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                if (isLock) return;
                isLock = true;

                JsonModal reqDelete = new JsonModal(false);
                reqDelete.put("orgOrDeptId", orgId);
                reqDelete.put("memberUid", uid);
                // The name before '@' matches onDeleteMember below, which reads the Integer status
                // that the task produces.
                AjwxUtil.runAjwxTask(main, "onDeleteMember@contact.corpDeleteMember", reqDelete, this);
                break;
            case R.id.iv_switch:
                // Only the local state and icon change here; nothing is sent until the title-bar
                // save.
                isAdmin = !isAdmin;
                ((ImageView) v).setImageResource(isAdmin ? R.drawable.switch_on
                                                         : R.drawable.switch_off);
        }
    }

    @Override
    public void onMessage(View view, String payload, String entry) {
        // AuxiContactPage opens this page with a title bar whose entry is "onClickHead", so this
        // is the save action.
        if ("onClickHead".equals(entry)) {
            String job = mEtJob.getText().toString();
            // An empty title is rejected before the lock is taken, so the user can correct it and
            // save again.
            if (TextUtils.isEmpty(job)) {
                CommonUtil.toast("职务不能为空");
                return;
            }
            if (isLock) return;
            isLock = true;

            JsonModal reqMember = new JsonModal(false);
            reqMember.put("orgOrDeptId", orgId);
            reqMember.put("memberUid", uid);
            reqMember.put("jobTitle", job);
            reqMember.put("isAdmin", isAdmin);
            AjwxUtil.runAjwxTask(main, "onUpdateMember@contact.corpModifyMember", reqMember, this);
        }
    }

    /**
     * Null means the request itself failed; otherwise the Integer status picks the message, and
     * only 0 closes the page.
     */
    public void onUpdateMember(Object obj) {
        if (obj == null) {
            CommonUtil.toast("网络异常，请稍后再试");
        } else {
            int status = ((Integer) obj).intValue();
            switch (status) {
                case 0:
                    CommonUtil.toast("修改成功");
                    // Posts the same entry name that AuxiContactPage.onMessage answers by
                    // reloading its member list.
                    main.setFreePost(true, null, "sync_contact_refresh");
                    main.finish();
                    break;
                case 1:
                    CommonUtil.toast("没有权限执行该操作");
                    break;
                case 2:
                    CommonUtil.toast("部门不存在");
                    break;
                case 3:
                    CommonUtil.toast("部门成员不存在");
                    break;
                default:
                    CommonUtil.toast("修改失败");
            }
        }
        // Cleared on every outcome, so a failed save can be retried.
        isLock = false;
    }

    /**
     * Same pattern as onUpdateMember, with status 4 added for a member that has already been
     * deleted.
     */
    public void onDeleteMember(Object obj) {
        if (obj == null) {
            CommonUtil.toast("网络异常，请稍后再试");
        } else {
            int status = ((Integer) obj).intValue();
            switch (status) {
                case 0:
                    CommonUtil.toast("删除成功");
                    main.setFreePost(true, null, "sync_contact_refresh");
                    main.finish();
                    break;
                case 1:
                    CommonUtil.toast("没有权限执行该操作");
                    break;
                case 2:
                    CommonUtil.toast("部门不存在");
                    break;
                case 3:
                    CommonUtil.toast("部门成员不存在");
                    break;
                case 4:
                    CommonUtil.toast("部门成员已被删除");
                    break;
                default:
                    CommonUtil.toast("删除失败");
            }
        }
        isLock = false;
    }
}
