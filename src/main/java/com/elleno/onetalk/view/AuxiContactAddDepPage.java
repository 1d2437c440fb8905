/*
 * Provides a form for adding a department under the organisation id passed in. The user types a
 * name, toggles the chat and open switches, and submits through AjwxUtil. The task string names
 * onAddDep and passes this page; onAddDep then handles the result. isLock blocks repeated submits
 * from the moment a request starts until onAddDep runs.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;

public class AuxiContactAddDepPage implements AuxiPort, View.OnClickListener {

    private CoreActivity main;
    private EditText mEtDep;
    private ImageView mIvSwitchChat;
    private ImageView mIvSwitchOpen;
    private String mOriId;
    private boolean withChat;
    /**
     * Starts true, so openFlag is sent as 1 unless the switch is turned off; withChat starts
     * false.
     */
    private boolean openFlag = true;
    /**
     * Set when a request is sent and cleared only in onAddDep, so submits stay blocked if no
     * result ever arrives.
     */
    private boolean isLock;
    private AuxiModal modal;

    @Override
    public View onLoad(Object win, int width, int height, JsonModal data) {
        modal = new AuxiModal(win);
        main = modal.getMain();
        mOriId = data.optString("orgId");

        View view = modal.getScaledLayout(R.layout.auxi_contact_add_dep);
        view.findViewById(R.id.tv_modify).setOnClickListener(this);
        mEtDep = (EditText) view.findViewById(R.id.et_dep);
        mIvSwitchOpen = (ImageView) view.findViewById(R.id.iv_switch_open);
        mIvSwitchChat = (ImageView) view.findViewById(R.id.iv_switch_chat);
        mIvSwitchChat.setOnClickListener(this);
        mIvSwitchOpen.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_modify:
                String dep = mEtDep.getText().toString();
                if (TextUtils.isEmpty(dep)) {
                    CommonUtil.toast("部门名称不能为空");
                    return;
                }
                // The empty-name check runs before the lock test, so a blank name still shows its
                // toast while a request is pending.
                if (isLock) {
                    return;
                }
                isLock = true;
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("deptName", dep);
                jsonModal.put("parentOrgOrDeptId", mOriId);
                // openFlag is sent as 1 or 0, while withChat is sent as a boolean.
                jsonModal.put("openFlag", openFlag ? 1 : 0);
                jsonModal.put("withChat", withChat);
                AjwxUtil.runAjwxTask(main, "onAddDep@contact.corpCreateDep", jsonModal, this);
                break;
            case R.id.iv_switch_chat:
                withChat = !withChat;
                mIvSwitchChat.setImageResource(withChat ? R.drawable.switch_on : R.drawable.switch_off);
                break;
            case R.id.iv_switch_open:
                openFlag = !openFlag;
                mIvSwitchOpen.setImageResource(openFlag ? R.drawable.switch_on : R.drawable.switch_off);
                break;
            default:
                break;
        }
    }

    /**
     * A JsonModal result means success: it posts a contact refresh and closes. An integer code
     * picks the message: 1 for no permission, 2 or 3 for a missing parent department, any other
     * code for a generic failure. Null is treated as a network error. The lock is released in
     * every case, so the user can retry.
     */
    public void onAddDep(Object obj) {
        if (obj != null) {
            if (obj instanceof JsonModal) {
                main.setFreePost(true, null, "sync_contact_refresh");
                main.finish();
            } else {
                switch ((int) obj) {
                    case 1:
                        CommonUtil.toast("没有权限执行该操作");
                        break;
                    case 2:
                    case 3:
                        CommonUtil.toast("上级部门不存在");
                        break;
                    default:
                        CommonUtil.toast("创建失败");
                        break;
                }
            }
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        isLock = false;
    }
}
