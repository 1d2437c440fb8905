/*
 * Builds a live-meeting settings panel and keeps its on/off switches in step with the session
 * stored in the shared LiveUtil. onLoad inflates the layout and initView shows or hides rows by
 * role, seeding each switch image and tag from session flags. A switch click sends a modify
 * request through AjwxUtil, and the reply returns in onModifyEvent, which flips the switch that
 * was clicked and writes the new flag back to the session. The isLock flag and the ivSelected
 * field link each request to its reply. onMessage accepts a chosen layer value and refreshes the
 * link switch's greyed look when live settings change.
 */
package com.elleno.onetalk.view;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

/**
 * Acts as the panel's content provider (AuxiPort), its message receiver (AuxiPost) and the click
 * handler for every control it wires up.
 */
public class AuxiLiveMeetingSettingView implements AuxiPort, AuxiPost, View.OnClickListener
{
    /**
     * Wraps the handle given to onLoad, and supplies the activity, the scaled layout and the fix
     * view used as the parent for sub-menus.
     */
    private CoreModal modal;
    private CoreActivity main;
    private AuxiLayout rootView;
    /**
     * Shared live state, taken from the fix view's tag; its session JSON holds the accessCode,
     * pinCode and the chat, link, subtitle, mask and live flags read here.
     */
    private LiveUtil mLive;
    /**
     * Current layer value, seeded from the load data and replaced by "select_layer" messages; it
     * is passed to the layer menu when that menu opens.
     */
    private int layer;
    /**
     * Set only in the moderator/admin branch of initView, so onMessage dereferences it only under
     * the same role check.
     */
    private ImageView ivLink;
    /**
     * Zero-saturation filter that greys the link switch; it is created lazily by whichever path
     * first needs it and then reused.
     */
    private ColorMatrixColorFilter filter;
    /**
     * Must run before any other callback, because it sets modal, main and mLive, which every other
     * method uses.
     */
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data)
    {
        modal = new CoreModal(handle);
        main = modal.getMain();
        mLive = (LiveUtil) modal.getFix().getTag();

        layer = data.optInt("layer");

        rootView = new AuxiLayout(main);
        View view = modal.getScaledLayout(R.layout.auxi_live_meeting_setting_view);
        rootView.addView(view);
        initView(view);
        rootView.setAgency(this);
        return rootView;
    }

    /**
     * Switch state lives in the view tag: a non-null tag (1) means on and a null tag means off,
     * and clicks and replies both read that convention.
     */
    private void initView(View view)
    {
        ((TextView)view.findViewById(R.id.tv_code)).setText(mLive.getSession().optString("accessCode"));
        // Moderators and admins both get the password, chat, link, subtitle, watermark, notice and
        // block rows; only moderators also get the live row further down.
        if(mLive.isModerator() || mLive.isAdmin())
        {
            view.findViewById(R.id.rl_pwd).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_chat).setVisibility(View.VISIBLE);
            view.findViewById(R.id.rl_link).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_subtitles).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_watermark).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_notice).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_meeting_title).setVisibility(View.VISIBLE);
            view.findViewById(R.id.fl_block).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tv_pwd)).setText(mLive.getSession().optString("pinCode"));
            // Each flag equal to 1 starts its switch in the on state; any other value keeps the
            // layout's default image with no tag.
            if(mLive.getSession().optInt("chatFlag") == 1)
            {
                ImageView iv = (ImageView) view.findViewById(R.id.switch_chat);
                iv.setImageResource(R.drawable.switch_on);
                iv.setTag(1);
            }
            ivLink = (ImageView) view.findViewById(R.id.switch_link);
            // liveFlag 0 greys the link switch with a desaturated, 30% alpha look, but its
            // listener is still attached below; the click handler checks liveFlag again.
            if (mLive.getSession().optInt("liveFlag") == 0)
            {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                filter = new ColorMatrixColorFilter(cm);
                ivLink.setColorFilter(filter);
                ivLink.setAlpha(0.3f);
            }
            if (mLive.getSession().optInt("linkFlag") == 1){
                ivLink.setImageResource(R.drawable.switch_on);
                ivLink.setTag(1);
            }
            if (mLive.getSession().optInt("subtitleFlag") == 1) {
                ImageView iv = (ImageView) view.findViewById(R.id.switch_subtitles);
                iv.setImageResource(R.drawable.switch_on);
                iv.setTag(1);
            }
            if (mLive.getSession().optInt("maskFlag") == 1) {
                ImageView iv = (ImageView) view.findViewById(R.id.switch_watermark);
                iv.setImageResource(R.drawable.switch_on);
                iv.setTag(1);
            }
            // Listeners are attached only inside this role branch, so for other users these
            // controls stay hidden and inert.
            view.findViewById(R.id.iv_pwd_copy).setOnClickListener(this);
            view.findViewById(R.id.switch_chat).setOnClickListener(this);
            view.findViewById(R.id.switch_link).setOnClickListener(this);
            view.findViewById(R.id.switch_subtitles).setOnClickListener(this);
            view.findViewById(R.id.switch_watermark).setOnClickListener(this);
            view.findViewById(R.id.fl_notice).setOnClickListener(this);
            view.findViewById(R.id.fl_block).setOnClickListener(this);

            ImageView iv = (ImageView) view.findViewById(R.id.iv_link);
            iv.setColorFilter(0xFF000000);
        }
        // The live switch counts as on only when liveFlag is exactly 2; any other value leaves it
        // off.
        if(mLive.isModerator())
        {
            view.findViewById(R.id.fl_live).setVisibility(View.VISIBLE);
            ImageView iv = (ImageView) view.findViewById(R.id.switch_live);
            if(mLive.getSession().optInt("liveFlag") == 2) {
                iv.setImageResource(R.drawable.switch_on);
                iv.setTag(1);
            }
            iv.setOnClickListener(this);
        }
        // The access-code copy, definition and network rows are wired for every role.
        view.findViewById(R.id.iv_code_copy).setOnClickListener(this);
        view.findViewById(R.id.fl_definition).setOnClickListener(this);
        view.findViewById(R.id.fl_net).setOnClickListener(this);
    }


    /**
     * Switch whose request is in flight; onModifyEvent flips this view when the reply arrives.
     */
    private ImageView ivSelected;
    /**
     * Blocks a second switch request until the reply to the first has been handled; it is cleared
     * at the top of onModifyEvent and on the failed stop path.
     */
    private boolean isLock;
    public void onModifyEvent(final Object data){
        isLock = false;
        if(data == null || !(data instanceof Integer)){
            CommonUtil.toast("网络好像有问题，请稍后再试");
            return;
        }

        // Only an Integer 0 counts as success; any other Integer shows the same toast as a missing
        // or non-Integer reply, and the switch is left as it was.
        if(((Integer)data) == 0){
            // selected is the state before the click, so the switch flips. Example: chat off (tag
            // null) was sent as chatFlag 1; on reply 0, selected is false, the image becomes on,
            // the tag becomes 1 and the session chatFlag is set to 1.
            boolean selected = ivSelected.getTag() != null;
            ivSelected.setImageResource(selected?R.drawable.switch_off:R.drawable.switch_on);
            ivSelected.setTag(selected?null:1);
            switch (ivSelected.getId()){
                // Turning live on enables and un-greys the link switch; turning it off disables it
                // and greys it with the shared filter.
                case R.id.switch_live:
                    mLive.setSession("liveFlag",selected?0:2);
                    ImageView ivLink = (ImageView) rootView.findViewById(R.id.switch_link);
                    ivLink.setClickable(!selected);
                    if (selected){
                        if(filter == null){
                            ColorMatrix cm = new ColorMatrix();
                            cm.setSaturation(0);
                            filter = new ColorMatrixColorFilter(cm);
                        }
                        ivLink.setColorFilter(filter);
                        ivLink.setAlpha(0.3f);
                    }else {
                        ivLink.clearColorFilter();
                        ivLink.setAlpha(1f);
                    }
                    break;
                case R.id.switch_chat:
                    mLive.setSession("chatFlag",selected?0:1);
                    break;
                case R.id.switch_link:
                    mLive.setSession("linkFlag",selected?0:1);
                    break;
                case R.id.switch_subtitles:
                    mLive.setSession("subtitleFlag",selected?0:1);
                    break;
                case R.id.switch_watermark:
                    mLive.setSession("maskFlag",selected?0:1);
                    break;
            }
        }else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.iv_pwd_copy:
                copy(mLive.getSession().optString("pinCode"));
                break;
            case R.id.switch_live:
                // Switching live off while a stream is running must first stop the stream over
                // HTTP; every other case sends the modify request straight away.
                if (isLock)return;
                isLock = true;
                if(v.getTag() != null && mLive.isLiving()){
                    final ImageView iv = (ImageView ) v;
                    // stop the running live stream before switching live off
                    TaskDispatcher.push(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the dispatcher's worker, and the modify request is sent only
                            // after the stop call returns code 0 or 2.
                            JsonModal close = new JsonModal(false);
                            close.put("action", "stop");
                            String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/control?", LangUtil.toParams(close.toGeneric()));
                            int access_code = main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("PUT", null),
                                    2);
                            if(access_code == 0 || access_code == 2)
                            {
                                ivSelected = iv;
                                JsonModal action = new JsonModal(false);
                                action.put("eid", LiveUtil.getEid());
                                // The tag is non-null on this path, so this always sends liveFlag
                                // 0.
                                action.put("liveFlag", iv.getTag() == null ? 2:0);
                                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", action, AuxiLiveMeetingSettingView.this);
                            }else{
                                isLock = false;
                                main.log.d("live close failed, " + access_code, Logger.LEVEL_INFO);
                                CommonUtil.toast("修改失败");
                            }
                        }
                    });
                }else{
                    // Off-to-on sends liveFlag 2, and on-to-off with no running stream sends
                    // liveFlag 0.
                    ivSelected = (ImageView ) v;
                    JsonModal action = new JsonModal(false);
                    action.put("eid",LiveUtil.getEid());
                    action.put("liveFlag", v.getTag() == null ? 2:0);
                    AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", action, this);
                }

                break;
            case R.id.switch_chat:
                if (isLock)return;
                isLock = true;
                ivSelected = (ImageView ) v;
                // Chat, link, subtitle and watermark requests nest their flag inside a
                // "liveConfig" object between push and pop, unlike the top-level liveFlag used for
                // live.
                JsonModal chatAction = new JsonModal(false);
                chatAction.put("eid",LiveUtil.getEid());
                chatAction.push("liveConfig", false);
                chatAction.put("chatFlag",v.getTag() == null ? 1:0);
                chatAction.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent",chatAction, this);
                break;
            case R.id.switch_link:
                // liveFlag 0 explains the refusal with a toast, while any other value other than 2
                // ignores the click silently; the lock is only taken after both checks pass.
                if(mLive.getSession().optInt("liveFlag") == 0){
                    CommonUtil.toast("当前会议不允许直播，已禁止申请连线");
                    return;
                }
                if(isLock || mLive.getSession().optInt("liveFlag") != 2) return;
                isLock = true;
                ivSelected = (ImageView ) v;
                JsonModal linkAction = new JsonModal(false);
                linkAction.put("eid",LiveUtil.getEid());
                linkAction.push("liveConfig", false);
                linkAction.put("linkFlag",v.getTag() == null ? 1:0);
                linkAction.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent",linkAction, this);
                break;
            case R.id.switch_subtitles:
                if (isLock)return;
                isLock = true;
                ivSelected = (ImageView ) v;
                JsonModal subtitleAction = new JsonModal(false);
                subtitleAction.put("eid",LiveUtil.getEid());
                subtitleAction.push("liveConfig", false);
                subtitleAction.put("subtitleFlag",v.getTag() == null ? 1:0);
                subtitleAction.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent",subtitleAction, this);
                break;
            case R.id.switch_watermark:
                if (isLock)return;
                isLock = true;
                ivSelected = (ImageView ) v;
                JsonModal maskAction = new JsonModal(false);
                maskAction.put("eid",LiveUtil.getEid());
                maskAction.push("liveConfig", false);
                maskAction.put("maskFlag",v.getTag() == null ? 1:0);
                maskAction.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent",maskAction, this);
                break;
            case R.id.iv_code_copy:
                copy(mLive.getSession().optString("accessCode"));
                break;
            case R.id.fl_notice:
                // Menu data: the title text and a right-side button text nested under "right".
                JsonModal notice = new JsonModal(false);
                notice.put("text", "公告");
                notice.push("right", false);
                notice.put("text", "确定");
                notice.pop();
                mLive.openMenu(modal.getFix(), AuxiLiveNoticeView.class.getSimpleName(),notice,false,false,null);
                break;
            case R.id.fl_block:
                mLive.openMenu(modal.getFix(), AuxiLiveBlocksView.class.getSimpleName(), (JsonModal) null, true);
                break;
            case R.id.fl_definition:
                // Sends the current layer value with entry "select_layer"; onMessage reads the
                // same key to store the value chosen in that menu.
                JsonModal layer = new JsonModal(false);
                layer.put("entry","select_layer");
                layer.put("layer", this.layer);
                mLive.openMenu(modal.getFix(), AuxiLiveLayerView.class.getSimpleName(), null, false, false, layer);
                break;
            case R.id.fl_net:
                // Ignored unless RtcUtil.isTalkingAtThird() returns true.
                if (!RtcUtil.isTalkingAtThird()) return;
                JsonModal net = new JsonModal(false);
                net.put("type","$t");
                net.put("key",AuxiTalkStatisticsView.class.getSimpleName());
                AjwxUtil.runAjwxTask(main, "layout", net, null);
                break;
        }
    }

    /**
     * Puts the text on the clipboard through AssistUtil and confirms with a toast; an empty
     * session value is copied as it is.
     */
    private void copy(String content){
        AssistUtil.clipboard(main, content);
        CommonUtil.toast("复制成功");
    }

    @Override
    public void onMessage(View view, String message, String key)
    {
        // For "select_layer", the message must be an integer string, because Integer.parseInt
        // throws on anything else.
        if(TextUtils.equals(key, "select_layer")){
            layer = Integer.parseInt(message);
        }else if (TextUtils.equals(key, "update-live")){
            // Runs the same grey-out logic as initView against the current liveFlag; the role
            // check keeps it from using ivLink when initView never set it.
            if(mLive.isModerator() || mLive.isAdmin()){
                if (mLive.getSession().optInt("liveFlag") == 0){
                    if (filter == null){
                        ColorMatrix cm = new ColorMatrix();
                        cm.setSaturation(0);
                        filter = new ColorMatrixColorFilter(cm);
                    }
                    ivLink.setColorFilter(filter);
                    ivLink.setAlpha(0.3f);
                }else {
                    ivLink.clearColorFilter();
                    ivLink.setAlpha(1f);
                }
            }
        }
    }
}
