/*
 * Shows a meeting's code and password in panels sized to 36% of screen width. The password starts
 * with its letters and digits masked. The password icon first reveals the password and then copies
 * it. Other controls copy the code, open a stats layout, or close the top layer.
 */
package com.elleno.onetalk.view.tv;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

public class AuxiTalkInfoView implements AuxiPort, View.OnClickListener {
    private FixCoreView core;
    private TextView tvPwd;
    private CoreActivity main;
    private String code;
    private String pwd;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal modal = new CoreModal(handle);
        main = modal.getMain();
        // Missing values fall back to "***".
        code = data.optString("code", "***");
        pwd = data.optString("pwd", "***");

        core = (FixCoreView) modal.getScaledLayout(R.layout.tv_talk_info_view);
        LinearLayout ltInfo = core.findViewById(R.id.lt_info);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)ltInfo.getLayoutParams();
        int infoWidth = (int) (main.getScreenWidth() * 0.36);
        params.width = infoWidth;
        ltInfo.setLayoutParams(params);

        View ltCode = core.findViewById(R.id.lt_code);
        params = (FrameLayout.LayoutParams)ltCode.getLayoutParams();
        params.width = infoWidth;
        ltCode.setLayoutParams(params);

        tvPwd = core.findViewById(R.id.tv_end_pwd);
        TextView tvCode = core.findViewById(R.id.tv_end_code);
        tvCode.setText(code);
        // Only ASCII letters and digits are masked; other characters stay visible.
        tvPwd.setText(pwd.replaceAll("[a-zA-Z0-9]", "*"));
        core.findViewById(R.id.iv_pwd).setOnClickListener(this);
        core.findViewById(R.id.ll_code_copy).setOnClickListener(this);
        View viewQrcode = core.findViewById(R.id.tv_pwdhide);
        viewQrcode.setOnClickListener(this);

        core.setOnClickListener(this);
        return core;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_pwd:
                // The text equals pwd only after it has been revealed, so the first tap reveals it
                // and swaps the icon to copy, and later taps copy. A password with no letters or
                // digits is never masked, so its first tap copies at once.
                if(TextUtils.equals(tvPwd.getText().toString(), pwd)) {
                    AssistUtil.clipboard(main, pwd);
                    CommonUtil.toast("复制成功");
                } else {
                    ((ImageView)v).setImageResource(R.drawable.copy);
                    tvPwd.setText(pwd);
                }
                break;
            case R.id.ll_code_copy:
                AssistUtil.clipboard(main, code);
                CommonUtil.toast("复制成功");
                break;
            case R.id.tv_pwdhide:
                JsonModal openTaskData = new JsonModal(false);
                openTaskData.put("type", "$t");
                openTaskData.put("key", "tv.AuxiRTCStatView");
                AjwxUtil.runAjwxTask(main, "layout", openTaskData, null);
                break;
            // Clicks on the root or any other view close the top layer.
            default:
                FixUtil.closeTop(main);
        }
    }

}
