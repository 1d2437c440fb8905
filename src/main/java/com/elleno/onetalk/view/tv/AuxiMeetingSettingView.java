/*
 * Builds a modal meeting-settings panel for the live session: a title bar plus a reused settings
 * layout, whose helper object is wired in by reflection, with switches and labels set from the
 * LiveUtil session. Clicks either post events through the CoreModal (liveBack, select_layer,
 * adjust_camera) or open sub-pages through openPage. Each switch toggle takes the shared isLock
 * flag, records the switch in switchSelected and sends a modifyEvent task. onModifyEvent later
 * clears the lock and either writes the new flag into the session or reverts the switch. onMessage
 * handles select_layer by restyling the two definition labels.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CameraInterceptor;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.view.AuxiLiveMeetingSettingView;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings("Convert2Diamond")
public class AuxiMeetingSettingView implements AuxiPort, AuxiPost,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private CoreActivity main;
    private CoreModal modal;
    private AuxiLayout auxi;
    private AuxiLiveMeetingSettingView mSettingPage;
    private View mSettingView;
    private String title;//层级标题
    /**
     * Definition level: read from the incoming data in onLoad, then replaced whenever a
     * select_layer message arrives.
     */
    private int layer;
    private TextView tvPwd, tvDefinitionNormal, getTvDefinitionHigh;
    /**
     * switchSelected is the switch whose request is in flight; onModifyEvent reads its id and
     * checked state to pick the session flag to write, or to revert it.
     */
    private SwitchCompat switchSelected, switchLink;
    private LiveUtil mLive;
    /**
     * True from the moment a switch sends a request until onModifyEvent, or the failure path of
     * the video stop call, clears it; while set, further toggles are reverted at once.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object hand, int w, int h, JsonModal data) {
        this.modal = new CoreModal(hand);
        this.main = modal.getMain();

        JsonModal extras = data.asModal("extras");
        if (extras != null) {
            title = data.optString("title");
            // The stored layer is one above the passed value, so a passed 0 becomes 1, which
            // initData leaves unstyled.
            layer = data.optInt("layer") + 1;
            data.pop();
        }

        this.auxi = new AuxiLayout(main);
        this.auxi.setClickable(true);
        this.mSettingPage = new AuxiLiveMeetingSettingView();
        this.mSettingView = modal.getScaledLayout(R.layout.live_meeting_detail_setting);
        // setListStyle must run before initView: it assigns mLive and hands mSettingView to the
        // helper, and initView reads both.
        setListStyle();
        initView();
        initData();
        auxi.setAgency(this);
        return auxi;
    }

    /**
     * 通过反射为设置页面注入依赖并初始化其视图
     */
    private void setListStyle() {
        // Each step looks up a private member by name and forces access; if
        // AuxiLiveMeetingSettingView has no main, mLive, rootView or initView(View), the lookup
        // throws and the catch skips every remaining step.
        try {
            Field field = mSettingPage.getClass().getDeclaredField("main");
            field.setAccessible(true);
            field.set(mSettingPage, main);

            // mLive comes from the tag of the FixCoreView behind the modal and is kept here too,
            // because initView and the click and toggle handlers read the session through it.
            mLive = (LiveUtil) modal.getFix().getTag();
            field = mSettingPage.getClass().getDeclaredField("mLive");
            field.setAccessible(true);
            field.set(mSettingPage, mLive);

            field = mSettingPage.getClass().getDeclaredField("rootView");
            field.setAccessible(true);
            field.set(mSettingPage, auxi);

            Method method = mSettingPage.getClass().getDeclaredMethod("initView", View.class);
            method.setAccessible(true);
            method.invoke(mSettingPage, mSettingView);
        } catch (Exception e) {
            //ignore
        }
    }

    private void initView() {
        auxi.setBackgroundColor(main.getResColor(R.color.alert_shadow));

        Context context = auxi.getContext();
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundResource(R.drawable.power_menu_bg);
        linear.setGravity(Gravity.CENTER_HORIZONTAL);

        initHeader(linear);
        // The settings layout takes 60% of the screen width under the header, e.g. 1152 px on a
        // 1920 px wide screen.
        linear.addView(mSettingView, new LinearLayout.LayoutParams(
                (int) (main.getScreenWidth() * 0.6), ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel is shifted down by plus_bar_height; the rest of auxi shows the alert_shadow
        // color.
        lp.topMargin = main.getResDimensionPixelSize(R.dimen.plus_bar_height);
        auxi.addView(linear, lp);

        tvPwd = (TextView) mSettingView.findViewById(R.id.pwd);
        tvDefinitionNormal = (TextView) mSettingView.findViewById(R.id.tv_def_normal);
        getTvDefinitionHigh = (TextView) mSettingView.findViewById(R.id.tv_def_high);

        StringBuilder builder = new StringBuilder();
        String strPwd = builder.append(mLive.getSession().optString("pinCode")).replace(0, builder.length(), "*").toString();
        strPwd = mLive.getSession().optString("pinCode");
        // Each ASCII letter and digit of the pin becomes an asterisk, which lets the eye button
        // tell masked from revealed text by comparing it with the real pin.
        tvPwd.setText(strPwd.replaceAll("[a-zA-Z0-9]", "*"));

        // Initial states mirror the session flags and are set before the listeners are attached at
        // the end of this method, so no change callbacks fire for them.
        if (mLive.getSession().optInt("chatFlag") == 1) {
            SwitchCompat allForm = (SwitchCompat) mSettingView.findViewById(R.id.allMsg);
            allForm.setChecked(true);
        }
        // The video switch starts on only for a moderator whose session has liveFlag 2.
        if (mLive.isModerator() && mLive.getSession().optInt("liveFlag") == 2) {
            SwitchCompat video = (SwitchCompat) mSettingView.findViewById(R.id.video);
            video.setChecked(true);
        }
        switchLink = (SwitchCompat) mSettingView.findViewById(R.id.connect);
        // With liveFlag 0 the connect switch is dimmed and unclickable; onModifyEvent enables it
        // again when video is turned on.
        if (mLive.getSession().optInt("liveFlag") == 0) {
            setSwitchStatus(switchLink, false);
        }

        if (mLive.getSession().optInt("linkFlag") == 1) {
            switchLink.setChecked(true);
        }
        if (mLive.getSession().optInt("maskFlag") == 1) {
            SwitchCompat mask = (SwitchCompat) mSettingView.findViewById(R.id.mask);
            mask.setChecked(true);
        }

        mSettingView.findViewById(R.id.eye).setOnClickListener(this);
        tvDefinitionNormal.setOnClickListener(this);
        getTvDefinitionHigh.setOnClickListener(this);
        mSettingView.findViewById(R.id.ll_meeting_pin).setOnClickListener(null);
        mSettingView.findViewById(R.id.notice).setOnClickListener(this);
        mSettingView.findViewById(R.id.blocklist).setOnClickListener(this);
        mSettingView.findViewById(R.id.wifiBar).setOnClickListener(this);

        ((SwitchCompat) mSettingView.findViewById(R.id.allMsg)).setOnCheckedChangeListener(this);
        ((SwitchCompat) mSettingView.findViewById(R.id.video)).setOnCheckedChangeListener(this);
        ((SwitchCompat) mSettingView.findViewById(R.id.connect)).setOnCheckedChangeListener(this);
        ((SwitchCompat) mSettingView.findViewById(R.id.mask)).setOnCheckedChangeListener(this);
    }

    private void initHeader(LinearLayout linear) {
        View head = modal.getScaledLayout(R.layout.view_title);
        TextView tvTitle = (TextView) head.findViewById(R.id.text_title);
        tvTitle.setText(title);
        head.findViewById(R.id.button).setOnClickListener(this);
        linear.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, modal.getScaledSize(58)));
    }

    private void initData() {
        // Layer 1 keeps the labels as the layout styles them; any other value, including 0 when no
        // extras were passed, goes through setDefinitionStyle.
        if (layer != 1) {
            setDefinitionStyle(layer);
        }
    }

    private void setDefinitionStyle(int level) {
        // isNormal is false only for level 1: level 0, posted by tv_def_normal, highlights the
        // normal label in blue with the select outline, while level 1, posted by tv_def_high,
        // highlights the high label instead.
        boolean isNormal = level == 1 ? false : true;
        int normW = isNormal ? 0xFF3093FF : 0xFF8A9CAF;
        int highW = isNormal ? 0xFF8A9CAF : 0xFF3093FF;
        tvDefinitionNormal.setTextColor(normW);
        tvDefinitionNormal.setBackgroundResource(isNormal ? R.drawable.round_stroke_select : R.drawable.round_stroke_unselect);
        getTvDefinitionHigh.setTextColor(highW);
        getTvDefinitionHigh.setBackgroundResource(isNormal ? R.drawable.round_stroke_unselect : R.drawable.round_stroke_select);
    }

    private void openPage(String type, String title, JsonModal extra) {
        FixCoreView fix = modal.getFix();
        // The local JsonModal named modal shadows the CoreModal field for the rest of this method.
        JsonModal modal = new JsonModal(false);
        modal.put("key", type);
        modal.put("type", "$t");
        modal.push("extras", extra == null ? false : extra);
        if (title != null) {
            modal.put("title", title);
        }
        modal.pop();
        // The sub-page key, such as tv.AuxiLiveNoticeView, runs through the fix.layout task;
        // pushBack is then called on the same fix with liveBack.
        AjwxUtil.runAjwxTask(fix, "fix.layout", modal, null);
        fix.pushBack(fix, null, "liveBack");
    }

    private void setSwitchStatus(SwitchCompat switchCompat, boolean enable) {
        switchCompat.setClickable(enable);

        // A disabled switch draws track and thumb at 30% opacity: 255 * 0.3 = 76.5, truncated to
        // 76 by the compound assignment; enabled keeps 255.
        int alpha = 0xFF;
        if (!enable) {
            alpha *= 0.3;
        }
        Drawable trackDrawable = switchCompat.getTrackDrawable();
        if (trackDrawable != null) {
            trackDrawable.setAlpha(alpha);
        }
        Drawable thumbDrawable = switchCompat.getThumbDrawable();
        if (thumbDrawable != null) {
            thumbDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button: {
                modal.post(null, "liveBack");
                break;
            }
            case R.id.eye: {
                final String pin = mLive.getSession().optString("pinCode");
                // While the text is masked, a tap reveals the pin and shows the unlock icon; once
                // the text equals the pin, a tap copies it to the clipboard instead.
                if (TextUtils.equals(tvPwd.getText().toString(), pin)) {
                    AssistUtil.clipboard(main, pin);
                    CommonUtil.toast("复制成功");
                } else {
                    ((ImageView) view).setImageResource(R.drawable.live_unlock);
                    tvPwd.setText(pin);
                }
                break;
            }
            case R.id.notice: {
                openPage("tv.AuxiLiveNoticeView", "公告", null);
                break;
            }
            case R.id.wifiBar: {
                JsonModal extra = new JsonModal(false);
                extra.put("entry", "liveBack");
                openPage("tv.AuxiRTCStatView", "网络质量", extra);
                break;
            }
            case R.id.blocklist: {
                openPage("tv.AuxiLiveBlockView", null, null);
                break;
            }
            case R.id.tv_def_normal: {
                // The definition labels do not restyle themselves: they post select_layer with 0
                // or 1, and onMessage applies the style.
                modal.post("0", "select_layer");
                break;
            }
            case R.id.tv_def_high: {
                modal.post("1", "select_layer");
                break;
            }
            case R.id.rotation:{
                // liveBack is posted before the rotation dialog is shown.
                modal.post(null, "liveBack");
                String[] items = {"旋转90度", "旋转180度", "旋转270度"};
                AssistUtil.buildDialog(main)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int index) {
                                // A stored rotation of -1 counts as 0; the chosen item adds 90,
                                // 180 or 270 degrees and the sum is wrapped below 360, e.g.
                                // current 270 plus 180 (index 1) gives 450, then 90.
                                int rotation = CameraInterceptor.getRotation();
                                if(rotation == -1){
                                    rotation = 0;
                                }
                                int val = rotation + 90 * (index + 1);
                                while (val >= 360){
                                    val -= 360;
                                }
                                // Rotation is switched on for any result except 0, and the same
                                // boolean is posted as adjust_camera.
                                boolean start = val == 0 ? false : true;
                                CameraInterceptor.rotate(start, val);
                                modal.post(String.valueOf(start), "adjust_camera");
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();
                break;
            }
        }
    }

    @Override
    public void onMessage(View view, String event, String name) {
        if(TextUtils.equals(name, "select_layer")){
            // event carries the level posted by the definition labels, "0" or "1"; it is kept in
            // layer and the labels are restyled.
            layer = Integer.parseInt(event);
            setDefinitionStyle(layer);
        }
    }

    /**
     * Receives the result of the modifyEvent tasks, whose task strings put this method's name
     * before the @. It clears isLock first, then reverts the switch in switchSelected with a
     * network toast when the result is not an Integer or is non-zero.
     */
    public void onModifyEvent(Object result) {
        isLock = false;
        boolean isChecked = switchSelected.isChecked();
        int isSwitch = isChecked ? 1 : 0;
        if (result == null || !(result instanceof Integer)) {
            switchSelected.setChecked(!isChecked);
            CommonUtil.toast("网络好像有问题，请稍后再试");
            return;
        }
        int code = (Integer) result;
        if (code != 0) {
            switchSelected.setChecked(!isChecked);
            CommonUtil.toast("网络好像有问题，请稍后再试");
            return;
        }
        // On success only the session flag matching the switch id is written; video maps to
        // liveFlag 2 or 0 and also enables or dims the connect switch.
        switch (switchSelected.getId()) {
            case R.id.allMsg: {
                mLive.setSession("chatFlag", isSwitch);
                break;
            }
            case R.id.video: {
                mLive.setSession("liveFlag", isChecked ? 2 : 0);
                setSwitchStatus(switchLink, isChecked);
                break;
            }
            case R.id.connect: {
                mLive.setSession("linkFlag", isSwitch);
                break;
            }
            case R.id.mask: {
                mLive.setSession("maskFlag", isSwitch);
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Changes made while the switch is not pressed return here without sending a request.
        if (!buttonView.isPressed()) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.allMsg: {
                // isLock allows one request in flight across all four switches; a toggle made
                // while locked is undone immediately.
                if (isLock) {
                    buttonView.setChecked(!isChecked);
                    return;
                }
                isLock = true;
                switchSelected = (SwitchCompat) buttonView;
                // chatFlag is put between the push and pop of liveConfig while eid stays outside
                // it; liveFlag further down is sent without that wrapper.
                JsonModal params = new JsonModal(false);
                params.put("eid", LiveUtil.getEid());
                params.push("liveConfig", false);
                params.put("chatFlag", isChecked ? 1 : 0);
                params.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", params, this);
                break;
            }
            case R.id.video: {
                if (isLock) {
                    buttonView.setChecked(!isChecked);
                    return;
                }
                isLock = true;
                // Turning video off during a live broadcast first stops the stream on a background
                // task, then sends the modifyEvent from that task.
                if (!isChecked && mLive.isLiving()) {
                    TaskDispatcher.push(new Runnable() {
                        @Override
                        public void run() {
                            int code;
                            // 1、调用停止会议直播
                            Boolean useInside = false;
                            JsonModal params = new JsonModal(useInside);
                            params.put("action", "stop");
                            String eid = LiveUtil.getEid();
                            String api = eid + "/control?";
                            String path = NetA2Mapper.formatUrl(api, LangUtil.toParams(params.toGeneric()));
                            NetReqParam param = new NetReqParam("PUT", null);
                            // PUT to the eid's control path with action=stop; codes 0 and 2 count
                            // as success, while any other code clears isLock and reverts the
                            // switch on the UI thread through buttonView.post.
                            code = main.getMainHttp().reqCode("live", new String[]{path}, param, NetClient.AUXI_TEXT);
                            if (code != 0 && code != 2) {
                                buttonView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        isLock = false;
                                        buttonView.setChecked(!isChecked);
                                        CommonUtil.toast("修改失败");
                                    }
                                });
                                return;
                            }
                            // switchSelected is set only after the stop call succeeds, so a failed
                            // stop leaves it unchanged.
                            switchSelected = (SwitchCompat) buttonView;
                            // 2、调用修改会议信息
                            JsonModal param2 = new JsonModal(useInside);
                            param2.put("eid", eid);
                            param2.put("liveFlag", isChecked ? 2 : 0);
                            AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", param2, AuxiMeetingSettingView.this);
                        }
                    });
                    break;
                }
                // Turning video on, or off while not living, sends liveFlag directly from the UI
                // thread.
                switchSelected = (SwitchCompat) buttonView;
                JsonModal params = new JsonModal(false);
                params.put("eid", LiveUtil.getEid());
                params.put("liveFlag", isChecked ? 2 : 0);
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", params, this);
                break;
            }
            case R.id.connect: {
                // Connect is refused with a toast when liveFlag is 0, and silently reverted while
                // locked or when liveFlag is anything but 2.
                if (mLive.getSession().optInt("liveFlag") == 0) {//关闭直播
                    buttonView.setChecked(!isChecked);
                    CommonUtil.toast("当前会议不允许直播，已禁止申请连线");
                    return;
                }
                if (isLock || mLive.getSession().optInt("liveFlag") != 2) {
                    buttonView.setChecked(!isChecked);
                    return;
                }
                isLock = true;
                switchSelected = (SwitchCompat) buttonView;
                JsonModal params = new JsonModal(false);
                params.put("eid", LiveUtil.getEid());
                params.push("liveConfig", false);
                params.put("linkFlag", isChecked ? 1 : 0);
                params.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", params, this);
                break;
            }
            case R.id.mask: {
                if (isLock) {
                    buttonView.setChecked(!isChecked);
                    return;
                }
                isLock = true;
                switchSelected = (SwitchCompat) buttonView;
                JsonModal params = new JsonModal(false);
                params.put("eid", LiveUtil.getEid());
                params.push("liveConfig", false);
                params.put("maskFlag", isChecked ? 1 : 0);
                params.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", params, this);
                break;
            }
        }
    }
}
