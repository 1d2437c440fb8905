/*
 * Builds the live settings panel from a layout: chat and link switches, plus rows that open the
 * notice editor and the block list. The switches start from the session's chatFlag and linkFlag,
 * where 1 means on. Tapping a switch sends the opposite flag in liveConfig through an Ajwx task.
 * selected records which switch was tapped, so onModifyEvent flips only that switch's state and
 * icon, and only after the server returns 0. isLock allows one pending change at a time.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;

public class AuxiLiveSettingView implements AuxiPort, View.OnClickListener {
    private CoreModal modal;
    private CoreActivity main;
    private LiveUtil mLive;
    private FixCoreView core;

    /**
     * These follow the server's state, changing only on a confirmed change, never on the tap
     * itself.
     */
    private boolean isChat, isLink;
    private ImageView ivChat, ivLink;
    /**
     * Set by the switch handlers before a request goes out: 0 for chat, 1 for link.
     */
    private int selected;
    private boolean isLock;

    @Override
    public View onLoad(Object host, int width, int height, JsonModal config) {
        modal = new CoreModal(host);
        main = modal.getMain();
        core = modal.getFix();
        mLive = (LiveUtil)(core.getTag());

        AuxiLinear frame = (AuxiLinear)modal.getScaledLayout(R.layout.auxi_live_setting_view);
        ivChat = frame.findViewById(R.id.iv_live_chat);
        ivLink = frame.findViewById(R.id.iv_live_link);
        ivChat.setOnClickListener(this);
        ivLink.setOnClickListener(this);
        ImageView arrow = frame.findViewById(R.id.iv_live_apply_icon);
        arrow.setColorFilter(Color.BLACK);
        frame.findViewById(R.id.fl_live_notice).setOnClickListener(this);
        frame.findViewById(R.id.fl_live_blacklist).setOnClickListener(this);

        if(mLive.getSession().optInt("chatFlag") == 1) {
            isChat = true;
            ivChat.setImageResource(R.drawable.switch_on);
        }
        if(mLive.getSession().optInt("linkFlag") == 1) {
            isLink = true;
            ivLink.setImageResource(R.drawable.switch_on);
        }

        return frame;
    }

    /**
     * Closes this panel with "liveBack" before opening the named menu on the same core view.
     */
    private void open(String aux, String tag) {
        modal.post(null, "liveBack");
        mLive.openMenu(core, aux, tag, true);
    }

    /**
     * The lock is cleared first so any reply allows the next change; a failure leaves the switch
     * and its icon unchanged.
     */
    public void onModifyEvent(Object result) {
        isLock = false;
        if(result == null || !(result instanceof Integer)) {
            CommonUtil.toast("网络好像有问题，请稍后再试");
            return;
        }
        Integer code = (Integer)result;
        if(code == 0) {
            if(selected == 0) {
                isChat = !isChat;
                ivChat.setImageResource(isChat ? R.drawable.switch_on : R.drawable.switch_off);
            } else if(selected == 1) {
                isLink = !isLink;
                ivLink.setImageResource(isLink ? R.drawable.switch_on : R.drawable.switch_off);
            } else if(selected == 2) {
                CommonUtil.toast("修改成功");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        switch (vid) {
            // Opens AuxiLiveNoticeView with a "公告" title and a right-hand "确定" button; that view
            // saves when it receives the "right" message.
            case R.id.fl_live_notice:
                modal.post(null, "liveBack");
                JsonModal send = new JsonModal(false);
                send.put("text", "公告");
                send.push("right", false);
                send.put("text", "确定");
                send.pop();
                mLive.openMenu(core, AuxiLiveNoticeView.class.getSimpleName(), send, false, false, null);
                break;
            case R.id.fl_live_blacklist :
                open(AuxiLiveBlocksView.class.getSimpleName(), null);
                break;
            case R.id.iv_live_chat :
                // A tap is ignored while a change is still pending.
                if(isLock) return;
                isLock = true;
                selected = 0;
                JsonModal request1 = new JsonModal(false);
                request1.put("eid", LiveUtil.getEid());
                request1.push("liveConfig", false);
                // Sends the opposite of the current state: with chat on, isChat is true and 0 is
                // sent.
                request1.put("chatFlag", isChat ? 0 : 1);
                request1.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", request1, this);
                break;
            case R.id.iv_live_link:
                if(isLock) return;
                isLock = true;
                selected = 1;
                JsonModal request2 = new JsonModal(false);
                request2.put("eid", LiveUtil.getEid());
                request2.push("liveConfig", false);
                request2.put("linkFlag", isLink ? 0 : 1);
                request2.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", request2, this);
                break;
        }
    }
}
