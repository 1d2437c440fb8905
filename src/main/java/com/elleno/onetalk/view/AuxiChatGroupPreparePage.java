/*
 * Runs a four-digit code keypad. Each key press appends a digit to, or deletes the last digit
 * from, the shared `code` buffer. `onChannelInput` then redraws four slots, each showing its digit
 * as text once filled and a placeholder image while empty. When the fourth digit arrives, it opens
 * `AuxiChatGroupCreatePage` with the digits under "code" and finishes the hosting activity.
 * `onLoad` must run first, because it creates the buffer and inflates the view that the click
 * handler and the redraw read.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

public class AuxiChatGroupPreparePage implements AuxiPort, View.OnClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private FixCoreView core;
    /**
     * Digits entered so far, between zero and four characters; `onClick` refuses to grow it past
     * four.
     */
    private StringBuilder code;

    @Override
    public View onLoad(Object agency, int width, int height, JsonModal param) {
        modal = new CoreModal(agency);
        main = modal.getMain();
        code = new StringBuilder();
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_chat_group_prepare_page);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        // Click listeners can only be attached after `core` has been inflated on the line above.
        initView();
        return core;
    }

    private void initView() {
        core.findViewById(R.id.key_0).setOnClickListener(this);
        core.findViewById(R.id.key_1).setOnClickListener(this);
        core.findViewById(R.id.key_2).setOnClickListener(this);
        core.findViewById(R.id.key_3).setOnClickListener(this);
        core.findViewById(R.id.key_4).setOnClickListener(this);
        core.findViewById(R.id.key_5).setOnClickListener(this);
        core.findViewById(R.id.key_6).setOnClickListener(this);
        core.findViewById(R.id.key_7).setOnClickListener(this);
        core.findViewById(R.id.key_8).setOnClickListener(this);
        core.findViewById(R.id.key_9).setOnClickListener(this);
        core.findViewById(R.id.key_delete).setOnClickListener(this);
    }

    /**
     * `channel` is the current buffer text. Slot i shows text when the length is at least i, and
     * its image otherwise. For "37", slots 1 and 2 show '3' and '7', and slots 3 and 4 show their
     * images.
     */
    private void onChannelInput(String channel) {
        int len = channel.length();
        TextView tvDot1 = (TextView) core.findViewById(R.id.tv_dot1);
        TextView tvDot2 = (TextView) core.findViewById(R.id.tv_dot2);
        TextView tvDot3 = (TextView) core.findViewById(R.id.tv_dot3);
        TextView tvDot4 = (TextView) core.findViewById(R.id.tv_dot4);
        ImageView ivDot1 = (ImageView) core.findViewById(R.id.iv_dot1);
        ImageView ivDot2 = (ImageView) core.findViewById(R.id.iv_dot2);
        ImageView ivDot3 = (ImageView) core.findViewById(R.id.iv_dot3);
        ImageView ivDot4 = (ImageView) core.findViewById(R.id.iv_dot4);
        tvDot1.setVisibility(len >= 1 ? View.VISIBLE : View.GONE);
        ivDot1.setVisibility(len >= 1 ? View.GONE : View.VISIBLE);
        tvDot2.setVisibility(len >= 2 ? View.VISIBLE : View.GONE);
        ivDot2.setVisibility(len >= 2 ? View.GONE : View.VISIBLE);
        tvDot3.setVisibility(len >= 3 ? View.VISIBLE : View.GONE);
        ivDot3.setVisibility(len >= 3 ? View.GONE : View.VISIBLE);
        tvDot4.setVisibility(len >= 4 ? View.VISIBLE : View.GONE);
        ivDot4.setVisibility(len >= 4 ? View.GONE : View.VISIBLE);
        // The cases deliberately fall through from the highest filled slot down to slot 1, so a
        // length of 3 sets slots 3, 2 and 1 in turn. Lengths above four hit `default` and return
        // before any page is opened.
        switch (len) {
            case 4:
                tvDot4.setText(String.valueOf(channel.charAt(3)));
            case 3:
                tvDot3.setText(String.valueOf(channel.charAt(2)));
            case 2:
                tvDot2.setText(String.valueOf(channel.charAt(1)));
            case 1:
                tvDot1.setText(String.valueOf(channel.charAt(0)));
                break;
            case 0:
                break;
            default:
                return;
        }
        // This reads the field `code` rather than `channel`; the two hold the same text because
        // `onClick` passes `code.toString()`.
        if (len == 4) {
            JsonModal params = new JsonModal(false);
            params.put("code", code.toString());
            FixUtil.openPage(modal.getWeb(), AuxiChatGroupCreatePage.class,
                    "面对面建群", params);
            main.finish();
        }
    }

    @Override
    public void onClick(View view) {
        // With four digits held, every key, delete included, is ignored and nothing is redrawn.
        if (code.length() >= 4) {
            return;
        }
        switch (view.getId()) {
            case R.id.key_0:
                code.append("0");
                break;
            case R.id.key_1:
                code.append("1");
                break;
            case R.id.key_2:
                code.append("2");
                break;
            case R.id.key_3:
                code.append("3");
                break;
            case R.id.key_4:
                code.append("4");
                break;
            case R.id.key_5:
                code.append("5");
                break;
            case R.id.key_6:
                code.append("6");
                break;
            case R.id.key_7:
                code.append("7");
                break;
            case R.id.key_8:
                code.append("8");
                break;
            case R.id.key_9:
                code.append("9");
                break;
            case R.id.key_delete:
                // Delete on an empty buffer changes nothing, but the display is still refreshed
                // below.
                if (code.length() > 0) {
                    code.deleteCharAt(code.length() - 1);
                }
                break;
        }
        // Runs after every press that passed the length guard, including an id that matches no
        // case.
        onChannelInput(code.toString());
    }
}
