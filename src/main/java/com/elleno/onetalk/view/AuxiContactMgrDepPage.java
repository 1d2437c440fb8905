/*
 * Edits one department. onLoad fills the name field and chat switch from the cached org map or
 * from OrgUtil.getDept. onClick toggles the chat flag locally or sends a delete request, and the
 * title bar's "onClickHead" message sends the edited name and flag. onUpdateDep and onDeleteDep
 * handle the results; on success they post a command back and finish, using command strings that
 * AuxiContactDepPage.onMessage handles. One isLock covers both requests, so only one is pending at
 * a time.
 */
package com.elleno.onetalk.view;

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
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

public class AuxiContactMgrDepPage implements AuxiPort, AuxiPost, View.OnClickListener {

    private CoreActivity main;
    private AuxiModal modal;

    private EditText mEtDep;
    private ImageView mIvSwitchChat;

    private String orgId;
    private boolean child;  // 二级页面
    /**
     * Local switch state, sent only when the name is saved, not on each toggle.
     */
    private boolean withChat;
    private boolean isLock;
    /**
     * Chooses whether results go back as a script call or as a command string.
     */
    private boolean isWeb;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        this.main = this.modal.getMain();
        this.isWeb = data.optBoolean("isWeb");
        this.orgId = data.optString("orgId");
        this.child = data.optBoolean("child");
        final CoreInfo setting = this.main.getSetting();
        AuxiLinear noteMain = (AuxiLinear) this.modal.getScaledLayout(R.layout.auxi_contact_mgr_dep);
        noteMain.setAgency(this);
        noteMain.findViewById(R.id.tv_delete).setOnClickListener(this);
        this.mEtDep = (EditText) noteMain.findViewById(R.id.et_dep);
        this.mIvSwitchChat = (ImageView) noteMain.findViewById(R.id.iv_switch_chat);
        this.mIvSwitchChat.setOnClickListener(this);

        JsonModal info = setting.getOrgMap();
        // Falls back to a department lookup when the org map has no entry; if that also fails, the
        // page is shown with empty fields.
        if (info.asModal(this.orgId) == null) {
            info = OrgUtil.getDept(this.orgId);
            if (info == null) return noteMain;
        }

        String name = info.optString("org_title");
        if (name != null) {
            this.mEtDep.setText(name);
            this.mEtDep.setSelection(name.length());
        }
        // Only a chat_flag of 1 shows the switch as on; any other value shows it off.
        boolean isOpen = info.optInt("chat_flag") == 1;
        this.withChat = isOpen;
        this.mIvSwitchChat.setImageResource(isOpen ? R.drawable.switch_on : R.drawable.switch_off);
        info.pop();

        return  noteMain;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_switch_chat:
                this.withChat = !this.withChat;
                this.mIvSwitchChat.setImageResource(this.withChat ? R.drawable.switch_on : R.drawable.switch_off);
                break;
            case R.id.tv_delete:
                // Ignored while an update or delete is pending.
                if(this.isLock) return;
                this.isLock = true;
                JsonModal body = new JsonModal(false);
                body.put("deptId", this.orgId);
                AjwxUtil.runAjwxTask(this.main, "onDeleteDep@contact.corpDeleteDep", body, this);
                break;
        }
    }
    @Override
    public void onMessage(View view, String data, String target) {
        if ("onClickHead".equals(target)) {
            String name = this.mEtDep.getText().toString();
            // An empty name is rejected before the lock is taken, so the user can fix it and save
            // again.
            if(LangUtil.isEmpty(name)) {
                CommonUtil.toast("名称不能为空");
                return;
            }
            if(this.isLock) return;
            this.isLock = true;
            JsonModal body = new JsonModal(false);
            body.put("deptId", this.orgId);
            body.put("deptName", name);
            body.put("withChat", Boolean.valueOf(this.withChat));
            AjwxUtil.runAjwxTask(this.main, "onUpdateDep@contact.corpModifyDep", body, this);
        }
    }
    public void onUpdateDep(Object data) {
        if(data != null) {
            switch ((int)data) {
                case 0:
                    CommonUtil.toast("修改成功");
                    // A child page, opened from the department list, asks that list to reload with
                    // "sync_contact_refresh". Otherwise the new name is passed back, as an escaped
                    // script call when isWeb is set or with the "sync_contact" command.
                    if(this.child) {
                        this.main.setFreePost(true, null, "sync_contact_refresh");
                        this.main.finish();
                    } else {
                        String name = this.mEtDep.getText().toString();
                        if(this.isWeb) {
                            // escape the name for the single-quoted script literal
                            String arg = name.replace("\\", "\\\\").replace("'", "\\'");
                            this.main.setFreePost(true, "onUpdateContact('" + arg + "')", null);
                        } else {
                            this.main.setFreePost(true, name, "sync_contact");
                        }
                        this.main.finish();
                    }
                    break;
                case 1:
                    CommonUtil.toast("没有权限执行该操作");
                    break;
                case 2:
                    CommonUtil.toast("部门不存在");
                    break;
                default:
                    CommonUtil.toast("修改失败");
                    break;
            }
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        // Unlocked after every result, including failures, so the save can be retried.
        this.isLock = false;
    }
    //-------------------------- 删除部门 --------------------------------
    public void onDeleteDep(Object data) {
        if(data != null) {
            switch ((int)data) {
                case 0:
                    CommonUtil.toast("删除成功");
                    // A child page has the list reload; otherwise the page that opened it is told
                    // to remove the contact, by script when isWeb is set or with "delete_dep".
                    if(this.child) {
                        this.main.setFreePost(true, null, "sync_contact_refresh");
                        this.main.finish();
                    } else {
                        if(this.isWeb) {
                            this.main.setFreePost(true, "onRemoveContact()", null);
                        } else this.main.setFreePost(true, null, "delete_dep");
                        this.main.finish();
                    }
                    break;
                case 1:
                    CommonUtil.toast("没有权限执行该操作");
                    break;
                case 2:
                    CommonUtil.toast("部门不存在");
                    break;
                default:
                    CommonUtil.toast("删除失败");
                    break;
            }
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        // Unlocked after every result so a failed delete can be retried.
        this.isLock = false;
    }
}
