/*
 * Shows the options for one saved Wi-Fi network, identified by "networkId". Close posts null to
 * the caller's entry. When "withConn" is set, connect posts a JSON object with key "connect".
 * Delete first asks for confirmation and then posts key "forget". onShow widens the inner content
 * to 60% of the screen width and makes it visible.
 */
package com.elleno.onetalk.view.tv;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiWifiSettingView implements
        AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener {
    private CoreActivity main;
    private String entry;
    /**
     * Read once in onLoad and sent in both the connect and forget messages.
     */
    private int networkId;

    @Override
    public View onLoad(Object object, int width, int height, JsonModal extra) {
        CoreModal modal = new CoreModal(object);
        this.main = modal.getMain();

        this.entry = extra.optString("entry");
        this.networkId = extra.optInt("networkId");
        FixCoreView root = (FixCoreView) modal.getScaledLayout(R.layout.boot_wifi_setting);

        TextView tvTitle = root.findViewById(R.id.tv_title);
        tvTitle.setText(extra.optString("text"));

        root.findViewById(R.id.iv_close).setOnClickListener(this);
        root.findViewById(R.id.bw_delete).setOnClickListener(this);

        // The connect button stays at its layout default unless withConn is true, and only then
        // does it get a click listener.
        boolean withConn = extra.optBoolean("withConn");
        if (withConn) {
            FrameLayout fl = root.findViewById(R.id.bw_connect);
            fl.setVisibility(View.VISIBLE);
            fl.setOnClickListener(this);
        }

        // The root is given this object, which also implements the show and message callbacks.
        root.setAgency(this);
        return root;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close: {
                this.main.baseLayout.postToFront(null, this.entry);
                break;
            }
            case R.id.bw_connect: {
                JsonModal input = new JsonModal(false);
                input.put("key", "connect");
                input.put("networkId", this.networkId);
                this.main.baseLayout.postToFront(input.toGeneric().toString(), this.entry);
                break;
            }
            case R.id.bw_delete: {
                // Nothing is posted until the positive button is pressed. The negative button has
                // no listener of its own.
                AssistUtil.buildDialog(this.main).setTitle("提示")
                        .setMessage("是否删除网络")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JsonModal input = new JsonModal(false);
                                input.put("key", "forget");
                                // The anonymous listener reads networkId and entry from the outer
                                // fields when it is clicked.
                                input.put("networkId", networkId);
                                String value = input.toGeneric().toString();
                                main.baseLayout.postToFront(value, entry);
                            }
                        })
                        .setPositiveButtonStyle(-1, this.main.getResColor(R.color.plus_warn))
                        .setNegativeButton("取消", null).show();
                break;
            }
        }
    }

    @Override
    public void onShow(View view) {
        // Expects the shown view's first child to be a group whose second child is the content,
        // and returns quietly if either one is missing.
        View root = ((ViewGroup) view).getChildAt(0);
        if (root == null) {
            return;
        }
        View child = ((ViewGroup) root).getChildAt(1);
        if (child == null) {
            return;
        }
        LinearLayout.LayoutParams pl = (LinearLayout.LayoutParams) child.getLayoutParams();
        // The content is sized to 60% of the screen width, so a width of 1920 gives 1152 px,
        // centered horizontally.
        pl.width = (int) (0.6 * this.main.getScreenWidth());
        pl.gravity = Gravity.CENTER_HORIZONTAL;
        child.setLayoutParams(pl);
        child.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMessage(View view, String message, String source) {}
}
