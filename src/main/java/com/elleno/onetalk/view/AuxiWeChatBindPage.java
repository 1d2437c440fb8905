/*
 * Shows a prompt to bind a WeChat account. The bind button opens AuxiSharePage against
 * WXEntryActivity with entry "onWeChatBind". The skip button, like an "onWeChatBind(0)" message,
 * opens AuxiDepEditPage titled for personal info. A "back" message finishes activities down to the
 * app activity.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

public class AuxiWeChatBindPage implements AuxiPort, AuxiPost, View.OnClickListener {
    private FixCoreView core;
    private CoreModal modal;
    private CoreActivity main;

    @Override
    public View onLoad(Object o, int width, int height, JsonModal data) {
        modal = new CoreModal(o);
        main = modal.getMain();
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_wechat_bind_page);
        core.pushBack(this);
        core.setAgency(this);
        core.setQuickGestureMode(0);

        initView();
        return core;
    }

    private void initView() {
        core.findViewById(R.id.btn_bind).setOnClickListener(this);
        core.findViewById(R.id.tv_skip).setOnClickListener(this);
    }

    @Override
    public void onMessage(View view, String data, String id) {
        if (TextUtils.equals(id, "loaded")) {
            // Once the page has loaded, sends a "back" message with "entry" to the page behind
            // through postToBehind.
            main.baseLayout.postToBehind("back","entry");
        } else if (TextUtils.equals(id, "back")) {
            reLaunch();
        } else if (TextUtils.equals(data, "onWeChatBind(0)")) {
            WebCoreView core = modal.getWeb();
            FixUtil.openPage(core, AuxiDepEditPage.class, TaskActivity.class, "个人信息", null);
        }
    }

    private void reLaunch() {
        // Finishes the current activity and then each parent in turn, stopping before the app
        // activity itself. It relies on the app activity being reachable through the parent chain.
        final CoreActivity main = this.main;
        CoreActivity top = main.getAppActivity();
        CoreActivity now = main;
        while (now != top) {
            now.finish();
            now = now.parent;
        }
    }

    @Override
    public void onClick(View v) {
        JsonModal params;
        switch (v.getId()) {
            case R.id.btn_bind:
                // push opens a nested "port" object and pop closes it. type, entry, autoClose
                // (1000) and noVerbose are written inside it. The entry name matches the prefix of
                // the "onWeChatBind(0)" data handled in onMessage.
                params = new JsonModal(false);
                params.push("port", false);
                params.put("type", 0);
                params.put("entry", "onWeChatBind");
                params.put("autoClose", 1000);
                params.put("noVerbose", true);
                params.pop();
                WebCoreView w = modal.getWeb();
                FixUtil.openFadePage(w, AuxiSharePage.class, "wxapi.WXEntryActivity", null, params);
                break;
            case R.id.tv_skip:
                WebCoreView core = modal.getWeb();
                FixUtil.openPage(core, AuxiDepEditPage.class, TaskActivity.class, "个人信息", null);
                break;
        }
    }
}
