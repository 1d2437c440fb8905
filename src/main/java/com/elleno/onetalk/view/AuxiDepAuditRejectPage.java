/*
 * Rejection form for one audit entry. It takes the AuditInfo stored in shared storage under
 * "audit_info", enables the reject button only while the reason field has text, and sends an audit
 * request with status 3. The result arrives in onAudit, the method named in the task string. On
 * success it writes the updated AuditInfo back under the same key, sets a free post carrying the
 * entry attribute, and finishes the activity. isLock stops repeat submissions until a result comes
 * back.
 */
package com.elleno.onetalk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

/** 申请审核拒绝页面 */
@SuppressWarnings("WeakerAccess")
public class AuxiDepAuditRejectPage implements AuxiPort, View.OnClickListener, TextWatcher {
    private CoreModal modal; // 框架操作相关
    private CoreActivity main; // 组件所属 Activity
    private FixCoreView core; // 当前页内容

    private Button mBtnReject;
    private EditText mEditText;

    private String entry;
    private AuxiDepAuditTabView.AuditInfo mAuditInfo;

    private boolean isLock;

    @Override
    public View onLoad(Object handle, int pWidth, int pHeight, JsonModal attr) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        // entry is not used on this page except to be passed back through setFreePost after a
        // successful rejection.
        entry = attr.optString("entry");

        // onClick and onAudit use mAuditInfo without a null check, so an AuditInfo must already be
        // stored under "audit_info" when this page opens.
        mAuditInfo = (AuxiDepAuditTabView.AuditInfo) main.getShared("audit_info", true);
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_audit_reject_page);
        core.setAgency(this);
        core.setQuickGestureMode(1); // 快速手势监听

        mBtnReject = (Button) core.findViewById(R.id.btn_reject);
        mBtnReject.setOnClickListener(this);

        mEditText = (EditText) core.findViewById(R.id.et_reason);
        mEditText.addTextChangedListener(this);

        return core;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reject: { // 拒绝申请
                // The lock is set before the request and cleared only in onAudit, whatever the
                // outcome.
                if (isLock) return; // 频繁操作
                isLock = true;
                // The reason is written onto the shared AuditInfo before sending, so it stays
                // there even if the request fails.
                mAuditInfo.setReason(mEditText.getText().toString());
                JsonModal modal = new JsonModal(false);
                modal.put("orgId", mAuditInfo.getOrgId());
                modal.put("memberUid", mAuditInfo.getUid());
                // deptId is only sent when the entry has one.
                if (mAuditInfo.getDeptId() != null) {
                    modal.put("deptId", mAuditInfo.getDeptId());
                }
                modal.put("name", mAuditInfo.getName());
                modal.put("reason", mAuditInfo.getReason());
                // Status 3 is the rejected status, matching the third tab of the audit list page.
                modal.put("status", 3);
                AjwxUtil.runAjwxTask(main, "onAudit@user.audit", modal, this);
                break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // This runs only on edits, so the button's state before any typing comes from the layout.
        mBtnReject.setEnabled(s.length() > 0);
    }

    /** 审核拒绝操作结果 */
    public void onAudit(Object result) {
        if (result != null) {
            // The result is cast to Integer. 0 means success, and any other value is reported as a
            // failure.
            if ((Integer) result == 0) {
                CommonUtil.toast("操作成功");
                mAuditInfo.setStatus(3);
                // The audit time is taken from the device clock, not from the response.
                mAuditInfo.setAuditTime(System.currentTimeMillis());
                main.setShared("audit_info", mAuditInfo);
                main.setFreePost(true, null, entry);
                main.finish();
            } else {
                CommonUtil.toast("操作失败");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        isLock = false;
    }
}
