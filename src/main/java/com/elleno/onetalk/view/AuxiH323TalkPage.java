/*
 * Talk page for an H323 remote party, built on a shared talk presenter whose do* methods carry
 * most of the work; the lifecycle, call and stream callbacks here mostly forward to them. Without
 * a session, the id from "remoteParty" becomes the payload and a single audio TalkInfo, which
 * later stream and status callbacks look up by that id. The third-party class named by
 * getThirdClass is bound and started once a "loaded" message arrives. Its readiness flag gates
 * answering the call.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

//H323 语聊窗口
public class AuxiH323TalkPage extends TalkMultipl3Presenter implements
        AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener, RtcLayout {

    //载入
    public View onLoad(Object facade, int width, int height, JsonModal args) {
        init(facade, width, height, args);
        // The remote party is built from the arguments only when withSession reports no session,
        // and it is marked as having audio by default.
        if (!withSession(args)) {
            String rid = args.optString("remoteParty");
            if (rid != null) {
                this.payload = rid;
                TalkInfo info = new TalkInfo(rid);
                info.name = rid;
                info.subsid = rid;
                info.audio = true;  // 默认有音频
                this.talkInfos.add(info);
            }
        }
        // A shrunk load returns the core view early, skipping rendering and third-party creation.
        if (withShrink(args)) {
            return core;
        }
        this.renderSynOrCall(args);
        // The front-camera setting is added to args before createThrid so it is part of the
        // creation arguments.
        args.put("front", Boolean.valueOf(RtcUtil.RTC_FRONT));
        this.createThrid(args);
        return core;
    }

    //创建
    public void onCreate() {
        doCreate();
    }

    //暂停
    public void onPause() {
        doPause();
    }

    //恢复
    public void onResume() {
        doResume();
    }

    //销毁
    public void onDestroy() {
        doDestroy();
    }

    //校验
    public boolean onVerify(String param) {
        // Matches only a non-null parameter equal to the current sid.
        return (param != null && param.equals(getSid()));
    }

    //更新通话模式
    public void onUpdate(String source, int status, boolean flag) {
        doUpdate(source, status, flag);
    }

    @Override
    public String onSession() {
        return null;
    }

    //呼叫同步
    public boolean onCallSyn(String type, String slot, int percent) {
        return doCallSyn(type, slot, true);
    }

    //呼叫回执
    public boolean onCallAck(String reqc, String user, String time) {
        return doCallAck(reqc, user, time, true);
    }

    //呼出
    public void onCallOut(String sid, String path) {
        doCallOut(sid, path);
    }

    //呼叫状态
    public void onCallStatus(int status, String slot) {
        this.doCallStatus(status, slot);
    }

    //他人状态
    protected void onStatusOfOthers(int index, String outcome) {
        // Only index 1000 is handled; "video-out" updates the local talk and "video-in" the
        // payload's remote talk, clearing its audio flag and calling head(false, 0).
        if (index == 1000) {
            if ("video-out".equals(outcome)) {
                TalkInfo info = this.getLocalTalk();
                if (info != null) {
                    info.audio = false;
                    info.head(false, 0);
                }
            }
            else if ("video-in".equals(outcome)) {
                TalkInfo info = this.getRemoteTalkByUid(this.payload);
                if (info != null) {
                    info.audio = false;
                    info.head(false, 0);
                }
            }
        }
    }

    //本地媒体流
    public void onLocalStream(MediaStream stream) {
        doLocalStream();
    }

    public void onLocalStream() {
        doLocalStream();
    }

    //远端媒体流
    public void onAddRemoteStream(String stream) {
        TalkInfo talkInfo = getRemoteTalkByUid(this.payload);
        // The payload's remote talk, if found, gets head(true, 1f); then the ack is passed on
        // before the stream itself.
        if (null != talkInfo) {
            talkInfo.head(true, 1f);
        }

        this.doCallAck(stream, null, null, false);
        this.doAddRemoteStream(stream);
    }

    @Override
    protected void onStartTimer() {
        // Rotation starts and landscape is locked only when something renders and RTC_ROTATE is
        // set.
        if(hasRender && RtcUtil.RTC_ROTATE) {
            main.startOrientation();
            main.setRotateScreen(true);
            main.setLockLandscape(true);
        }
    }

    //媒体流删除
    public void onRemoveRemoteStream(String stream){
        this.doRemoveRemoteStream(stream);
    }

    //创建本地视频
    public void onCreateLocalVideo(ViewGroup parent, View view, String stream){
        doCreateLocalVideo(parent, view, stream, false, true);
        if (this.hasRender) {
            this.core.setBackgroundColor(Color.BLACK);
        }
        // After the base adds the local video, core children 0 and 2 are sized to their content
        // and centred; both must exist with FrameLayout params, or getChildAt returns null or the
        // cast fails.
        View localView0 = this.core.getChildAt(0);
        FrameLayout.LayoutParams newParams0 = (FrameLayout.LayoutParams)localView0.getLayoutParams();
        newParams0.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        newParams0.gravity = Gravity.CENTER_HORIZONTAL;
        localView0.setLayoutParams(newParams0);
        View localView2 = this.core.getChildAt(2);
        FrameLayout.LayoutParams newParams2 = (FrameLayout.LayoutParams)localView2.getLayoutParams();
        newParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        newParams2.gravity = Gravity.CENTER_HORIZONTAL;
        localView2.setLayoutParams(newParams2);
    }

    //远端视频
    public void onCreateRemoteVideo(ViewGroup parent, View view, String stream) {
        TalkInfo talkInfo = getRemoteTalkByUid(this.payload);
        if (null != talkInfo) {
            doCreateRemoteVideo(parent, view, talkInfo, false, true);
        }
    }

    //运行
    public void run() {
        this.handleMsg();
    }

    //点击
    public void onClick(View view) {
        this.handleClick(view);
    }

    //同步渲染
    protected void onRenderSyn() {
    }

    //通话渲染
    protected void onRenderCall() {
    }

    //绑定回调
    protected void onBindCallback() {
        // With no session, the call sync toward the payload starts from here.
        if (this.session == null) {
            this.rtcThird.callSyn(this.payload, null);
        }
    }

    protected void onInitTalkView() {
    }

    //接受通话
    protected void answerTalk() {
        // isReady stays false until onThirdReady(true), so an early answer only shows a toast.
        if (!this.isReady){
            CommonUtil.toast("模块正在初始");
            return;
        }
        super.answerTalk();
    }

    protected String getThirdClass() {
        return "com.elleno.onetalk.util.H323Sdk";
    }
    protected boolean isAutoFullTalk() {
        return false;
    }

    //回调消息
    public void onMessage(View content, String type, String params) {
        // Binding before startThird registers this page as the callback before the module starts;
        // "back" goes to handleBack with false.
        if (TextUtils.equals(params, "loaded")) {
            this.rtcThird.bind(this);
            RtcUtil.startThird(this.main, this.rtcThird);
        } else if (TextUtils.equals(params, "back")) {
            this.handleBack(false);
        }
    }

    public void onAddRemoteStream(MediaStream stream, String slot) {
    }

    public void onClickVideo(View view){
    }

    public void onRemoveRemoteStream(MediaStream stream, String slot){
    }

    public void onRemoveRemoteVideo(ViewGroup parent, View view, String stream){
    }

    private boolean isReady;
    public void onThirdReady(boolean success) {
        // A finishing activity ignores the result, so neither rendering nor cancelling happens on
        // a closing page.
        if (this.main.isFinishing()) {
            return;
        }
        isReady = success;
        if (success) {
            initRender();
        }
        else {
            this.cancelTalk("模块初始失败");
        }
    }
}
