/*
 * Builds the live-room link dialog in one of three modes read from `dat`: 0 applies for a link
 * with an audio/video switch, 1 cancels a pending application, and 2 answers an invitation from
 * the host. Each button pushes a TaskSafeRef to TaskDispatcher that names a start method and an
 * end method. The start method sends an HTTP request on the "live" channel, and the end method
 * takes the result code. End methods clear `isLock`, show toasts and post results to `entry` and
 * "liveBack". The visibility of `flSwitch` decides whether the button applies or cancels. onShow
 * loads both avatars each time the dialog appears.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressTextView;

//在直播间：申请连线
public class AuxiLiveLinkView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private LiveUtil mLive;

    /**
     * 0 apply, 1 cancel pending application, 2 answer invitation; any other value shows only the
     * title-less layout.
     */
    private int mode;
    /**
     * Chosen link type: true sends linkType 1 (voice) and false sends 0 (video).
     */
    private boolean isAudio;
    /**
     * Set before a request is pushed and cleared in onLinkEnd, onCancelLinkEnd and onInviteEnd. It ignores repeat
     * taps while a request is pending.
     */
    private boolean isLock;
    /**
     * Target that receives the link state: "1" after an application is accepted, "0" after a
     * cancel or an expired invitation, "-1" after a rejection when no link is active.
     */
    private String entry;

    //申请
    private FrameLayout flSwitch;
    private ImageView ivSwitch;
    private PressTextView btn;
    //邀请
    private FrameLayout flInvite;
    private ImageView ivAvatar;
    private ImageView ivMineAvatar;

    @Override
    public View onLoad(Object wnd, int wd, int hi, JsonModal dat) {
        modal = new CoreModal(wnd);
        main = modal.getMain();
        // The core view's tag must hold a LiveUtil; its session supplies initiatorName and
        // linkFlag, and its uid supplies the other party's avatar.
        mLive = (LiveUtil) modal.getFix().getTag();

        //1.获取控制参数
        mode = dat.optInt("mode");
        isAudio = dat.optBoolean("audio");
        entry = dat.optString("entry");

        //2.加载界面布局
        AuxiLinear contentView = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_live_link_view);
        TextView tvTitle = contentView.findViewById(R.id.tv_title);
        TextView tvDesc = contentView.findViewById(R.id.tv_desc);
        ivMineAvatar = contentView.findViewById(R.id.iv_mine_avatar);
        ivAvatar = contentView.findViewById(R.id.iv_avatar);

        // Only mode 0 assigns flSwitch, so in mode 1 it stays null and the button takes the cancel
        // branch in onClick.
        if (mode == 0) {
            tvTitle.setText("申请连线");
            flSwitch = contentView.findViewById(R.id.fl_switch);
            ivSwitch = contentView.findViewById(R.id.iv_switch);
            btn = contentView.findViewById(R.id.btn);
            flSwitch.setVisibility(View.VISIBLE);
            ivSwitch.setOnClickListener(this);
            btn.setText("申请连线");
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);

        } else if (mode == 1) {
            tvTitle.setText("申请连线");
            btn = contentView.findViewById(R.id.btn);
            btn.setText("取消申请");
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
        } else if (mode == 2) {
            tvTitle.setText("邀请连线");
            String initiatorName = mLive.getSession().optString("initiatorName");
            // A missing name becomes empty text, e.g. a voice invite with no name reads "邀请你语音连线".
            tvDesc.setText(String.format("%s邀请你%s连线", initiatorName == null ? "" : initiatorName, isAudio ? "语音" : "视频"));
            flInvite = contentView.findViewById(R.id.fl_invite);
            contentView.findViewById(R.id.tv_agreement).setOnClickListener(this);
            contentView.findViewById(R.id.tv_reject).setOnClickListener(this);
            flInvite.setVisibility(View.VISIBLE);
        }

        contentView.setAgency(this);
        return contentView;
    }

    //发起取消连线
    public Object onCancelLinkStart() {
        // Sends DELETE on the room's link path and returns the request handle wrapped in an array
        // for the dispatcher.
        String action = LiveUtil.getEid() + "/link";
        Object pms = main.getMainHttp().reqCode("live", new String[]{action}, new NetReqParam("DELETE", null), NetClient.AUXI_TEXT);
        return new Object[]{pms};
    }

    public void onCancelLinkEnd(int code) {
        isLock = false;

        // Codes 0 and 2 are both treated as success; they close the dialog and report "0". Any
        // other code leaves the dialog open with a network toast.
        if (code == 0 || code == 2) {//操作成功
            modal.post(null, "liveBack");
            modal.post("0", entry);
        }
        else CommonUtil.toast("网络好像有问题，请稍后再试");
    }

    //发起申请连线
    public Object onLinkStart(int linkType) {
        // The link type is sent as the `mode` query parameter of a POST to the room's link path.
        JsonModal body = new JsonModal(false);
        body.put("mode", linkType);
        //1.组织请求URL
        String action = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link?", LangUtil.toParams(body.toGeneric()));
        //2.发起异步请求
        Object pms = main.getMainHttp().reqCode("live", new String[]{action}, new NetReqParam("POST", null), NetClient.AUXI_TEXT);
        return new Object[]{pms};
    }

    public void onLinkEnd(int code) {
        isLock = false;

        // Codes 0 and 3 keep the dialog open in the cancel state; every other code shows a toast
        // and closes it.
        switch (code) {
            case 0://成功
            case 3:
                // Hiding the switch is what makes the next button tap send a cancel instead of a
                // new application.
                flSwitch.setVisibility(View.INVISIBLE);
                btn.setText("取消申请");
                modal.post("1", entry);
                break;
            case 2://尚未开播
                CommonUtil.toast("尚未开播");
                modal.post(null, "liveBack");
                break;
            case 4://拒绝申请
                CommonUtil.toast("主播或管理员已拒绝您的申请");
                modal.post(null, "liveBack");
                break;
            default:
                CommonUtil.toast("申请连线失败");
                modal.post(null, "liveBack");
        }
    }

    //确认邀请连线、拒绝邀请连线
    public Object onInviteStart(short status) {
        JsonModal body = new JsonModal(false);
        body.put("status", status);
        //1.组织请求URL
        String action = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link?", LangUtil.toParams(body.toGeneric()));
        //2.发起异步请求
        Object pms = main.getMainHttp().reqCode("live", new String[]{action}, new NetReqBody("PUT", null), NetClient.AUXI_TEXT);
        // The status travels in the returned array next to the request and matches onInviteEnd's
        // second parameter.
        return new Object[]{pms, status};
    }

    public void onInviteEnd(int code, short status) {
        isLock = false;

        // When accepting, code 0 only closes; codes 2 and 3 mean the invitation expired and also
        // report "0"; any other code keeps the dialog open.
        if (status == 1) {
            switch (code) {
                case 0://成功
                    modal.post(null, "liveBack");
                    break;
                case 2:
                case 3:
                    modal.post(null, "liveBack");
                    modal.post("0", entry);
                    CommonUtil.toast("邀请已过期");
                    break;
                default:
                    CommonUtil.toast("网络好像有问题，请稍后再试");
            }
        } else if (status == 2) {
            mLive.getSession().remove("initiatorName");
            modal.post(null, "liveBack");
            int linkFlag = mLive.getSession().optInt("linkFlag");
            modal.post(linkFlag == 1 ? "0" : "-1", entry);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_switch:
                // The switch image flips with each tap: audio shows switch_off, video shows
                // switch_on.
                isAudio = !isAudio;
                this.ivSwitch.setImageResource(isAudio ? R.drawable.switch_off : R.drawable.switch_on);
                break;
            case R.id.btn://如果是申请模式，普通申请；如果开关显示隐藏则认为是请求取消连线
                if (isLock) return;
                isLock = true;
                // A null switch (modes 1 and 2) or a hidden one after a successful application
                // means cancel.
                if (flSwitch == null || flSwitch.getVisibility() != View.VISIBLE) {
                    TaskDispatcher.push(new TaskSafeRef(this, "onCancelLinkStart", null,
                            null, "onCancelLinkEnd", new Class[]{int.class}));
                }
                else {
                    // The Class array must match onLinkStart's int parameter, and isAudio is
                    // turned into 1 or 0 here.
                    TaskDispatcher.push(new TaskSafeRef(this, "onLinkStart", new Class[]{int.class},
                            new Object[]{isAudio ? 1 : 0}, "onLinkEnd", new Class[]{int.class}));
                }
                break;
            case R.id.tv_agreement://同意邀请
                if (isLock) return;
                isLock = true;
                // The (short) cast matches the short parameter declared for onInviteStart; 1
                // accepts the invitation.
                TaskDispatcher.push(new TaskSafeRef(this, "onInviteStart", new Class[]{short.class},
                        new Object[]{(short)1}, "onInviteEnd", new Class[]{int.class, short.class}));
                break;
            case R.id.tv_reject://拒绝邀请
                if (isLock) return;
                isLock = true;
                // Status 2 rejects the invitation through the same start and end pair.
                TaskDispatcher.push(new TaskSafeRef(this, "onInviteStart", new Class[]{short.class},
                        new Object[]{(short)2}, "onInviteEnd", new Class[]{int.class, short.class}));
                break;
        }
    }

    @Override
    public void onMessage(View sender, String msg, String source) {
        // Only "liveBack" messages are passed up through modal; all others are dropped.
        if (TextUtils.equals(source, "liveBack")) {
            modal.post(null, source);
        }
    }

    @Override
    public void onShow(View param) {
        // Both avatars are read from the current user's cache directory, one keyed by the user's
        // own uid and one by the live session's uid, with the default avatar as placeholder and
        // error image.
        CoreInfo core = main.getSetting();
        Glide.with(modal.getFix().getContext())
                .load(core.getUserCacheDir(core.getUid(), "head/h.png"))
                .placeholder(R.drawable.default_avatar_40dp)
                .error(R.drawable.default_avatar_40dp)
                .dontAnimate()
                .centerCrop()
                .into(ivMineAvatar);
        Glide.with(modal.getFix().getContext())
                .load(core.getUserCacheDir(mLive.getUid(), "head/h.png"))
                .placeholder(R.drawable.default_avatar_40dp)
                .error(R.drawable.default_avatar_40dp)
                .dontAnimate()
                .centerCrop()
                .into(ivAvatar);
    }
}
