/*
 * Shows a modal dialog that publishes one cloud storage entry as a share and then lets the user
 * pass that share on to a chat. The static layout method asks the host to open the dialog with the
 * entry's id and title, and onLoad reads them back, dims the background and registers for the back
 * sign. Picking an expiry and toggling the auth code switch only change fields. The OK button
 * sends those fields to storage.createShare, and onCreateShare then swaps the buttons and keeps
 * the returned share info, which the share button hands to the user picker.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonDrawable;
import com.elleno.view.CoreFree;

public class AuxiCloudShare implements AuxiPort, AuxiPost, CoreFree, View.OnTouchListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Host view; it stays null when onLoad gets some other host object, and in that case no view
     * is built.
     */
    private FixCoreView core;
    private AuxiLayout mRoot;
    private ImageView mIvPrivate;

    private String entryId;
    private String title;
    /**
     * Days until the share expires; 0 is both the default and the value of the forever option, and
     * it means no shareDays is sent.
     */
    private int shareDays;
    private boolean genAuthCode;

    /**
     * Set while a createShare request is in flight, so repeated taps on OK send only one request;
     * onCreateShare clears it on every outcome.
     */
    private boolean isLock;
    /**
     * Filled only after a successful create; the share button reads it.
     */
    private StorageEntryShareInfo mShareInfo;

    @Override
    public View onLoad(Object objHost, int width, int height, JsonModal open) {
        this.core = (objHost instanceof FixCoreView) ? (FixCoreView) objHost : null;
        // Returning null leaves the caller with no view; the other handlers use core without
        // checking it.
        if (core == null) return null;

        this.entryId = open.getString("entryId");
        this.title = open.getString("title");
        this.core.setTintShadow(this.core.main.getResColor(R.color.alert_shadow));
        // Registers this dialog for the back action; the host reports it with the sign "back",
        // which onMessage turns into cancel().
        this.core.pushBack(this, null, "back");

        mRoot = (AuxiLayout) this.core.getScaledLayout(R.layout.auxi_cloud_share);
        mRoot.setAgency(this);
        mRoot.setOnTouchListener(this);
        initView();
        return mRoot;
    }

    private void initView() {
        View rootView = mRoot;
        TextView tvFileName = (TextView) rootView.findViewById(R.id.tv_file_name);
        RadioGroup rgExpired = (RadioGroup) rootView.findViewById(R.id.rg_expired);
        mIvPrivate = (ImageView) rootView.findViewById(R.id.iv_private);
        Button btnShare = (Button) rootView.findViewById(R.id.btn_ok);
        Button btnGenLink = (Button) rootView.findViewById(R.id.btn_share);
        Button btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);

        rgExpired.setOnCheckedChangeListener(this);
        mIvPrivate.setOnClickListener(this);
        btnGenLink.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        AppUtil.setBackgroundDrawable(btnGenLink, new ButtonDrawable(core.main.getResDrawable(R.drawable.round_button_bg)));
        AppUtil.setBackgroundDrawable(btnShare, new ButtonDrawable(core.main.getResDrawable(R.drawable.round_button_bg)));
        AppUtil.setBackgroundDrawable(btnCancel, new ButtonDrawable(core.main.getResDrawable(R.drawable.round_button_bg_gray)));

        // Expects the group's first three children to be RadioButtons; each one gets a scaled
        // 5-unit gap between its drawable and its text.
        for (int i = 0; i < 3; i++) {
            RadioButton rbtn = (RadioButton) rgExpired.getChildAt(i);
            rbtn.setCompoundDrawablePadding(core.getScaledSize(5));
        }
        tvFileName.setText(title);
    }

    @Override
    public void destroy() {
        // Removes the background tint set in onLoad.
        this.core.setTintShadow(0);
    }

    /**
     * Opens the share dialog for the given storage entry.
     */
    static public void layout(FixCoreView core, StorageInfo entry) {
        JsonModal jmAuxi = new JsonModal(false);
        jmAuxi.put("type", "$t");
        jmAuxi.put("entryId", entry.getId());
        jmAuxi.put("title", entry.getTitle());
        // The key is the simple class name, "AuxiCloudShare"; entryId and title travel with it and
        // are read back in onLoad.
        jmAuxi.put("key", AuxiCloudShare.class.getSimpleName());
        AjwxUtil.runAjwxTask(core, "fix.layout", jmAuxi, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                createShare();
                break;
            case R.id.btn_share:
                JsonModal openParameters = new JsonModal(false);
                openParameters.put("entry", "select_user_share");

                // The picker page gets its entry point and the share info through the activity's
                // shared store; mShareInfo is set only after a successful create.
                core.main.setShared("select_user", openParameters);
                core.main.setShared("cloud_share", mShareInfo);

                FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
                break;
            case R.id.iv_private:
                // Only flips the flag and the switch image; the value is sent with the next
                // createShare.
                genAuthCode = !genAuthCode;
                mIvPrivate.setImageResource(genAuthCode ? R.drawable.switch_on : R.drawable.switch_off);
                break;
            case R.id.btn_cancel:
                cancel();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Swallow touches so they don't reach views beneath the dialog
        return true;
    }

    @Override
    public void onMessage(View view, final String message, String sign) {
        if("back".equals(sign)) this.cancel();
    }

    private void cancel() {
        FixUtil.closeTop(this.core);
        // Closes the top view, then pops the back entry pushed in onLoad.
        this.core.popBack();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbtn_expire_7:
                shareDays = 7;
                break;
            case R.id.rbtn_expire_14:
                shareDays = 14;
                break;
            case R.id.rbtn_expire_forever:
                shareDays = 0;
                break;
        }
    }

    private void createShare() {
        if(this.isLock) return;
        this.isLock = true;

        JsonModal para = new JsonModal(false);
        para.put("entryId", entryId);
        para.put("genAuthCode", genAuthCode);
        // The forever option (0) leaves shareDays out of the request; 7 or 14 are sent as they
        // are.
        if(shareDays > 0)
            para.put("shareDays", shareDays);
        // The reply is handled by onCreateShare, the name given before the '@'.
        AjwxUtil.runAjwxTask(this.core.main, "onCreateShare@storage.createShare", para, this);
    }

    public void onCreateShare(Object objRet) {
        // A null result means the request returned nothing, a JsonModal is the created share, and
        // any other result counts as a failure.
        if(objRet == null) {
            this.core.showTextToast("网络异常，请稍后再试");
        } else if(objRet instanceof JsonModal){
            this.core.showTextToast("已分享到云盘");
            // After success OK is hidden, so this dialog cannot create the share a second time,
            // and the share button takes its place.
            mRoot.findViewById(R.id.btn_ok).setVisibility(View.GONE);
            mRoot.findViewById(R.id.btn_share).setVisibility(View.VISIBLE);

            JsonModal rstInfo = (JsonModal) objRet;
            mShareInfo = rstInfo.toClass(StorageEntryShareInfo.class);
            // The auth code box is shown only when the returned code is non-empty.
            if(!TextUtils.isEmpty(mShareInfo.getAuthCode())){
                mRoot.findViewById(R.id.fl_auth_code).setVisibility(View.VISIBLE);
                ((TextView)mRoot.findViewById(R.id.tv_auth_code)).setText(mShareInfo.getAuthCode());
            }
        }else {
            this.core.showTextToast("共享失败");
        }
        // Released on every path, so a failed create can be retried.
        this.isLock = false;
    }

}
