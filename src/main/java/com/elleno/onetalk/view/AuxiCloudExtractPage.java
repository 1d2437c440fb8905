/*
 * Shows one share entry, read from the activity's shared "share" slot, and lets the user claim it,
 * with an auth code when the share has one. onLoad builds the page and initView fills in the
 * title, sharer, creation time and expiry. Tapping the extract button sends the share token and
 * the typed code to the "storage.extract" task, and the result comes back through onExtract.
 * isLock allows only one request at a time. Most results replace the extract controls with a close
 * button that finishes the activity, but a wrong code leaves the form open for another try.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonDrawable;

import java.util.Locale;

public class AuxiCloudExtractPage implements AuxiPort, AuxiPost, View.OnClickListener {

    private CoreActivity main;
    private FixCoreView core;

    private StorageEntryShareInfo mShareInfo;
    private EditText mEtAuthCode;

    @Override
    public View onLoad(final Object handle, final int w, final int h, final JsonModal data) {
        final AuxiModal aim = new AuxiModal(handle);
        main = aim.getMain();
        core = new FixCoreView(main);

        // initView reads this object straight away without a null check, so the "share" entry must
        // be set before this page loads.
        mShareInfo = (StorageEntryShareInfo) main.getShared("share", true);
        View layout = core.getScaledLayout(R.layout.auxi_cloud_extract_page);
        core.addView(layout);

        core.setAgency(this);
        core.setQuickGestureMode(1);

        initView();
        return core;
    }

    private void initView() {

        TextView tv_title = (TextView) core.findViewById(R.id.tv_title);
        TextView tv_sharerName = (TextView) core.findViewById(R.id.tv_sharerName);
        TextView tv_created = (TextView) core.findViewById(R.id.tv_created);
        TextView tv_expired = (TextView) core.findViewById(R.id.tv_expired);

        mEtAuthCode = (EditText) core.findViewById(R.id.et_auth_code);
        // The code field is shown only when the share carries an auth code. onClick uses the same
        // null test to decide whether an empty field blocks extraction.
        mEtAuthCode.setVisibility(mShareInfo.getAuthCode() == null ? View.GONE : View.VISIBLE);

        Button btn_extract = (Button) core.findViewById(R.id.btn_extract);
        btn_extract.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btn_extract, new ButtonDrawable(main.getResDrawable(R.drawable.round_button_bg)));

        tv_title.setText(mShareInfo.getTitle());
        tv_sharerName.setText(main.getString(R.string.cloud_extract_sharer, mShareInfo.getSharerName()));

        // %tY-%<tm-%<td %<tH:%<tM formats one timestamp as year-month-day hour:minute, because %<
        // reuses the previous argument instead of taking the next one.
        tv_created.setText(main.getString(R.string.cloud_extract_created, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", mShareInfo.getCreated())));
        // An expiry of zero or less means the share never expires, so a fixed "permanent" label is
        // shown instead of a date.
        if (mShareInfo.getExpired() > 0L) {
            tv_expired.setText(main.getString(R.string.cloud_extract_expired, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", mShareInfo.getExpired())));
        } else {
            tv_expired.setText(main.getString(R.string.cloud_extract_expired, "永久有效"));
        }
    }

    @Override
    public void onMessage(View view, String message, String event) {
        if (TextUtils.equals(event, "loaded")) {
            new AdjustResize(main);
        }
    }

    /**
     * Set before a request is sent and cleared in onExtract, so taps made while waiting are
     * ignored.
     */
    private boolean isLock;

    /**
     * 提取文件
     *
     * @param authCode 提取码
     */
    private void extract(final String authCode) {
        if (isLock) return;
        isLock = true;
        JsonModal param = new JsonModal(false);
        param.put("token", mShareInfo.getToken());
        param.put("authCode", authCode);
        // The part before @ names the public onExtract method of the receiver passed last, which
        // gets the task's result.
        AjwxUtil.runAjwxTask(core.main, "onExtract@storage.extract", param, this);
    }

    /**
     * Null data means the request failed. Otherwise the data is an int status: 12 keeps the form
     * open for a retry, 0, 1, 11, 13 and 14 switch to the closed state, and any other value shows
     * nothing. In every case the lock is released.
     */
    public void onExtract(Object data) {
        if (data != null) {
            int state = (int) data;
            switch (state) {
                case 0:
                    core.showTextToast("提取成功");
                    close();
                    break;
                case 1:
                    core.showTextToast("没有权限");
                    close();
                    break;
                case 11:
                    core.showTextToast("共享不存在");
                    close();
                    break;
                case 12:
                    core.showTextToast("提取码不正确");
                    break;
                case 13:
                    core.showTextToast("共享已过期");
                    close();
                    break;
                case 14:
                    core.showTextToast("文件不存在");
                    close();
                    break;
            }
        } else core.showTextToast("网络异常，请稍后再试");
        isLock = false;
    }

    /**
     * Hides the extract container and shows a gray close button, whose click finishes the
     * activity.
     */
    private void close() {
        core.findViewById(R.id.ll_extract).setVisibility(View.GONE);
        Button btn_close = (Button) core.findViewById(R.id.btn_close);
        btn_close.setVisibility(View.VISIBLE);
        btn_close.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btn_close, new ButtonDrawable(core.main.getResDrawable(R.drawable.round_button_bg_gray)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                main.finish();
                break;
            case R.id.btn_extract:
                String authCode = mEtAuthCode.getText().toString();
                // If the share needs a code, an empty field does nothing. If it has no code, the
                // text of the hidden field is sent as it is.
                if (mShareInfo.getAuthCode() != null && TextUtils.isEmpty(authCode)) return;
                extract(authCode);
                break;
        }
    }
}
