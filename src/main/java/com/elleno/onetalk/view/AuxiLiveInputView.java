/*
 * Builds and runs a live room's bottom control bar and a separate chat input bar that has an emoji
 * panel. onLoad inflates one of two bar layouts, chosen by whether the session is a meeting, and
 * wires the click handlers. It then adds both bars to the activity's base layout, aligned to the
 * bottom, and 500 ms later creates a LiveAdjustResize that reports keyboard changes back through
 * update. Opening the chat, the emoji panel and the soft keyboard share state: mChatView and
 * mExtensionPanel visibility, isNeedExtShow and the keyboard flag held by mAdjustResize. User
 * actions leave through OnInputListener, core.onMessage and main.baseLayout.postToFront. onLoad
 * must run before any other method because it sets every view field.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.MentionEditText;
import com.elleno.onetalk.fix.chat.ChatEmojiAdapter;
import com.elleno.onetalk.util.LiveAdjustResize;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;

public class AuxiLiveInputView implements View.OnClickListener,
        LiveAdjustResize.KeyBoardStatusListener, TextView.OnEditorActionListener,
        ChatEmojiAdapter.Callbacks, View.OnKeyListener {
    private CoreActivity main;
    private FixCoreView core;
    private View mRootView, mChatView, mChatEmojiContent;
    private PressTextView tvInput;
    private ProgressBar pbMic;
    private MentionEditText etInput;
    private FrameLayout mExtensionPanel;
    private ImageView mRedDot;
    /**
     * Receives send, keyboard and button events. update and hideExtOrKeyboard call it without a
     * null check, so it must be set before the keyboard or the emoji panel changes.
     */
    private OnInputListener mOnInputListener;
    /**
     * Created only after the 500 ms delay in onLoad, so it is null until then; isKeyBoardVisible
     * and hideExtOrKeyboard treat null as a hidden keyboard.
     */
    private LiveAdjustResize mAdjustResize;
    private LiveUtil mLive;
    private AuxiChatEmojiView mAuxiChatEmoji;
    /**
     * Set when the emoji button is tapped while the keyboard is up. The next keyboard-hidden
     * callback in update consumes it and shows the panel instead of closing the chat bar.
     */
    private boolean isNeedExtShow;
    /**
     * msgFlag starts false and flips on each switch_chat tap. chatFlag is written only by setMute
     * and gates opening the chat bar from tv_input, so taps there do nothing until setMute has
     * run.
     */
    private boolean msgFlag, chatFlag;
    /**
     * Last value passed to setTalk: -1 means the talk button is disabled and gray, 0 means white,
     * and any other value means red.
     */
    private int talkMode;
    private PressImageView switchChat;

    public void onLoad(FixCoreView core) {
        this.core = core;
        this.main = core.main;
        this.mLive = (LiveUtil) core.getTag();
        // Meetings get the layout with camera, mute, speaker and audience buttons; other lives get
        // the talk and talk-setting layout.
        mRootView = core.getScaledLayout(mLive.isMeeting() ? R.layout.auxi_live_func_view2 : R.layout.auxi_live_func_view);
        switchChat = mRootView.findViewById(R.id.switch_chat);
        tvInput = mRootView.findViewById(R.id.tv_input);
        if (mLive.isMeeting()) {
            // Session mode 1 shows the camera-disabled icon and grays switch-camera; mute 1 shows
            // a red mute icon and hides the level bar.
            boolean isMulti = mLive.getSession().optInt("mode") == 1;
            boolean isAllMute = mLive.getSession().optInt("mute") == 1;
            ((PressImageView)mRootView.findViewById(R.id.iv_enable_camera)).setImageResource(isMulti? R.drawable.live_camera_disable2 : R.drawable.live_camera_enable2);
            ((PressImageView)mRootView.findViewById(R.id.iv_mute)).setImageResource(isAllMute ? R.drawable.live_mic_mute : R.drawable.live_mic);
            pbMic = mRootView.findViewById(R.id.pb_mute);
            // The animation is kept as the bar's tag so updateMicAudioLevel reuses one instance
            // for every level update.
            ProgressAnimation animation = new ProgressAnimation(pbMic);
            animation.setDuration(300);
            pbMic.setTag(animation);
            pbMic.setVisibility(isAllMute? View.INVISIBLE : View.VISIBLE);
            if (isMulti) {
                ((PressImageView)mRootView.findViewById(R.id.iv_switch_camera)).setColorFilter(Color.GRAY);
            }
            ((PressImageView)mRootView.findViewById(R.id.iv_mute)).setColorFilter(isAllMute ? Color.RED : Color.WHITE);
            ((PressImageView)mRootView.findViewById(R.id.iv_speaker)).setColorFilter(Color.WHITE);
            mRootView.findViewById(R.id.fl_enable_camera).setOnClickListener(this);
            mRootView.findViewById(R.id.fl_switch_camera).setOnClickListener(this);
            mRootView.findViewById(R.id.fl_mute).setOnClickListener(this);
            mRootView.findViewById(R.id.fl_speaker).setOnClickListener(this);
            mRootView.findViewById(R.id.fl_audiences).setOnClickListener(this);
            mRootView.findViewById(R.id.fl_more).setOnClickListener(this);
            // Only moderators and admins get a red dot reference; for everyone else mRedDot stays
            // null and showRedDot does nothing.
            if (mLive.isModerator() || mLive.isAdmin()) {
                mRedDot = mRootView.findViewById(R.id.red_dot);
            }
        } else {
            if (mLive.isModerator()) {
                // A moderator has no talk button. Other users get its click handler, which
                // forwards to onTalk.
                mRootView.findViewById(R.id.iv_talk).setVisibility(View.GONE);
            } else {
                mRootView.findViewById(R.id.iv_talk).setOnClickListener(this);
            }
            if (mLive.isModerator() || mLive.isAdmin()) {
                mRootView.findViewById(R.id.iv_talk_setting).setOnClickListener(this);
                mRedDot = mRootView.findViewById(R.id.red_dot);
            } else {
                mRootView.findViewById(R.id.iv_talk_setting).setVisibility(View.GONE);
            }
            mRootView.findViewById(R.id.iv_audiences).setOnClickListener(this);
            mRootView.findViewById(R.id.iv_more).setOnClickListener(this);
        }
        // With linkFlag 0 the talk button is grayed and made unclickable. If the layout has no
        // iv_talk, setTalk returns early.
        if (mLive.getSession().optInt("linkFlag") == 0) {
            this.setTalk(-1);
        }
        tvInput.setOnClickListener(this);
        switchChat.setOnClickListener(this);
        // The bar is pinned to the bottom of the base
        // layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        main.getBaseLayout().putView(mRootView, layoutParams);

        //add for chat emoji input===
        mChatView = core.getScaledLayout(R.layout.auxi_live_input_view);
        etInput = mChatView.findViewById(R.id.et_input);
        mExtensionPanel = mChatView.findViewById(R.id.fl_extension);
        etInput.setMentionTextColor(etInput.getTextColors().getDefaultColor());
        etInput.setOnKeyListener(this);

        // The panel height comes from the stored keyboard_height preference, with the minimum
        // keyboard dimension as the default. For example, with a 250 px default and 310 px stored,
        // the panel gets 310 px.
        int extension_height_default = main.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);
        SharedPreferences extension_setting = main.getMainPref();
        int keyBoardHeight = extension_setting.getInt("keyboard_height", extension_height_default);
        if (keyBoardHeight != extension_height_default) {//sync with keyboard height
            ViewGroup.LayoutParams ext_params = mExtensionPanel.getLayoutParams();
            ext_params.height = keyBoardHeight;
        }
        //add chat emoji view to panel
        mAuxiChatEmoji = new AuxiChatEmojiView();
        mChatEmojiContent = mAuxiChatEmoji.onLoad(core, 0,0,null);
        mChatEmojiContent.setVisibility(View.VISIBLE);
        mExtensionPanel.addView(mChatEmojiContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //add emoji callback
        mAuxiChatEmoji.setOnChatEmojiItemClickListener(this);
        etInput.setOnEditorActionListener(this);
        View btnEmoji = mChatView.findViewById(R.id.btn_emoji);
        btnEmoji.setOnClickListener(this);
        // The chat bar starts hidden; tv_input, setMentionMember and update make it visible.
        mChatView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        main.getBaseLayout().putView(mChatView, layoutParams2);
        //track keyboard height for the chat input
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                mAdjustResize = new LiveAdjustResize(main, AuxiLiveInputView.this);
            }
        }, 500);
    }

    /**
     * Only meetings have pbMic. The level goes through the stored animation when one exists and is
     * set directly otherwise.
     */
    public void updateMicAudioLevel(int level) {
        if (mLive.isMeeting() && pbMic != null) {
            if (pbMic.getTag() != null) {
                ProgressAnimation animation = (ProgressAnimation)pbMic.getTag();
                animation.setProgress(level);
                pbMic.startAnimation(animation);
            } else {
                pbMic.setProgress(level);
            }
        }
    }

    public void updateInputView() {
        // If the chat bar is closed, the keyboard is dropped before the role-dependent controls
        // are refreshed on a posted task.
        if (mChatView.getVisibility() != View.VISIBLE) {
            hideSoftKeyboard();
        }
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (mLive.isMeeting()) {
                    // Moderators and admins only refresh the red dot reference; the mute check
                    // below is skipped for them.
                    if (mLive.isModerator() || mLive.isAdmin()) {
                        mRedDot = mRootView.findViewById(R.id.red_dot);
                        return;
                    }
                    // When RtcUtil.enableAudioTrack() returns true and the session's muteFlag is 1
                    // or muteMic is set, a click on fl_mute runs the same mute path as a user tap.
                    if (RtcUtil.enableAudioTrack() && (mLive.getSession().optInt("muteFlag") == 1 || mLive.getSession().optBoolean("muteMic"))) {
                        mRootView.findViewById(R.id.fl_mute).performClick();
                    }
                } else {
                    if (mLive.isModerator()) {
                        mRootView.findViewById(R.id.iv_talk).setVisibility(View.GONE);
                        // Hidden buttons also lose their listener, so a role change leaves no live
                        // handler on a gone view.
                        mRootView.findViewById(R.id.iv_talk).setOnClickListener(null);
                    } else {
                        mRootView.findViewById(R.id.iv_talk).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.iv_talk).setOnClickListener(AuxiLiveInputView.this);
                    }
                    if (mLive.isModerator() || mLive.isAdmin()) {
                        mRootView.findViewById(R.id.iv_talk_setting).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.iv_talk_setting).setOnClickListener(AuxiLiveInputView.this);
                        mRedDot = mRootView.findViewById(R.id.red_dot);
                    } else {
                        mRootView.findViewById(R.id.iv_talk_setting).setVisibility(View.GONE);
                        mRootView.findViewById(R.id.iv_talk_setting).setOnClickListener(null);
                        // re-apply the mic mute while linked
                        CoreInfo ci = main.getSetting();
                        // A linked, non-moderator user whose session demands a mute gets the same
                        // event code that the mute button posts.
                        if (mLive.isLinking(ci.getUid()) && RtcUtil.enableAudioTrack()
                                && (mLive.getSession().optInt("muteFlag") == 1 || mLive.getSession().optBoolean("muteMic"))) {
                            main.baseLayout.postToFront("2", "more_event");
                        }
                    }
                }
            }
        });
    }

    public void showRedDot(boolean show) {
        if (mRedDot != null) {
            // INVISIBLE rather than GONE keeps the dot's space in the layout.
            mRedDot.setVisibility(show? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setMute(){
        // The chat-closed check comes first, so a closed chat wins over a muted user. Either case
        // clears chatFlag, shows a hint in tvInput and closes the panel and keyboard.
        if(mLive.getSession().optInt("chatFlag") == 0) {
            chatFlag = false;
            tvInput.setText("聊天已关闭");
            hideExtOrKeyboard();
        } else if(mLive.getSession().optBoolean("muteChat")){
            chatFlag = false;
            tvInput.setText("您已被禁言");
            hideExtOrKeyboard();
        } else{
            chatFlag = true;
            tvInput.setText("说点什么...");
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        }
    }

    public void hideExtOrKeyboard() {
        // Returns early while the activity is finishing.
        if (main.isFinishing()) {
            return;
        }
        // Clearing the pending flag stops a later keyboard-hidden callback from reopening the
        // emoji panel.
        isNeedExtShow = false;
        // With the panel open, this hides both panel and chat bar, clears the draft and tells the
        // listener the panel's height is gone.
        if (mExtensionPanel.getVisibility() == View.VISIBLE) {//extension panel is showing yet
            mExtensionPanel.setVisibility(View.GONE);//hide it firstly
            mChatView.setVisibility(View.GONE);//hide it firstly
            etInput.setText("");
            mOnInputListener.onKeyboard(false, mExtensionPanel.getHeight());
        }
        if (mAdjustResize != null && mAdjustResize.isKeyBoardVisible()) {//keyboard is visible
            mAdjustResize.setKeyBoardVisible(false);
            // Clearing focus matters because the keyboard-hidden branch of update hides mChatView
            // only when etInput has no focus.
            etInput.clearFocus();
        } else {
            mChatView.setVisibility(View.GONE);
        }
        hideSoftKeyboard();
        core.requestFocus();
    }

    /**
     * Requires tv_input's parent to be a LinearLayout inside another LinearLayout, since both
     * casts assume it; the value becomes the parent's bottom margin.
     */
    public void adjustSubtitleElement(int innerHight) {
        if (tvInput == null) return;
        LinearLayout parentView = (LinearLayout) tvInput.getParent();
        if (parentView == null) return;
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) parentView.getLayoutParams();
        param.bottomMargin = innerHight;
        parentView.setLayoutParams(param);
    }

    private void showInputMethod() {
        // Focus is requested first because showSoftInput targets the focused editor.
        etInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etInput, 0);
        }
    }

    public void setSwitchCamStatus(boolean status) {
        ImageView imageView = mRootView.findViewById(R.id.iv_switch_camera);
        if (imageView == null) return;
        // false grays the switch-camera icon; true removes the filter.
        if (!status) {
            imageView.setColorFilter(Color.GRAY);
        } else {
            imageView.clearColorFilter();
        }
    }

    public boolean isInputting() {
        return mChatView != null && mChatView.getVisibility() == View.VISIBLE;
    }

    public boolean isKeyBoardVisible() {
        return mAdjustResize != null && mAdjustResize.isKeyBoardVisible();
    }

    public ImageView getSpeakerView() {
        return mRootView.findViewById(R.id.iv_speaker);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_input:
                // The chat bar opens only when setMute allowed chat. A live meeting that has not
                // started gets a toast instead.
                if (chatFlag) {
                    if (mLive.getSession().optBoolean("liveMeeting") && !mLive.isLiving()) {
                        CommonUtil.toast("会议直播未开始，不能发送消息");
                        return;
                    }
                    mChatView.setVisibility(View.VISIBLE);
                    showInputMethod();
                }
                break;
            case R.id.switch_chat:
                // Each tap flips msgFlag, swaps the icon and sends "true" or "false" to core under
                // switch_chat.
                msgFlag = !msgFlag;
                switchChat.setImageResource(msgFlag? R.drawable.live_bullet_off : R.drawable.live_bullet_on);
                core.onMessage(core, String.valueOf(msgFlag), "switch_chat");
                break;
            case R.id.btn_emoji:
                if (mExtensionPanel.getVisibility() == View.GONE) {//hide extension , show it
                    // While the keyboard is up, the panel is deferred: isNeedExtShow is set and
                    // the keyboard hidden, then update shows the panel once the hide is reported.
                    if (mAdjustResize.isKeyBoardVisible()) {//hide the keyboard first, the panel shows once it is hidden
                        isNeedExtShow = true;
                        hideSoftKeyboard();
                    } else {
                        mExtensionPanel.setVisibility(View.VISIBLE);
                        mOnInputListener.onKeyboard(true, mExtensionPanel.getLayoutParams().height);
                    }
                } else {//show extension , hide it
                    // Closing the panel drops the chat bar back to the bottom and marks the
                    // keyboard as not visible.
                    mExtensionPanel.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChatView.getLayoutParams();
                    params.bottomMargin = 0;
                    mChatView.setLayoutParams(params);
                    mAdjustResize.setKeyBoardVisible(false);
                    mOnInputListener.onKeyboard(false, mExtensionPanel.getHeight());
                }
                break;
            case R.id.iv_talk:
                if (mOnInputListener != null) {
                    mOnInputListener.onTalk();
                }
                break;
            case R.id.fl_audiences:
            case R.id.iv_audiences:
                if (mOnInputListener != null) {
                    mOnInputListener.onAudiences();
                }
                break;
            case R.id.iv_talk_setting:
                if (mOnInputListener != null) {
                    mOnInputListener.onTalkSetting();
                }
                break;
            case R.id.fl_enable_camera:
            case R.id.iv_enable_camera:
                // The event is posted before the screen-share check, so it goes out even when the
                // camera is not toggled during screen sharing.
                main.baseLayout.postToFront("0", "more_event");
                if(mLive.getSession().optBoolean("shareScreen")){
                    return;
                }
                boolean enable = RtcUtil.enableVideoTrack();
                ImageView imageView1 = mRootView.findViewById(R.id.iv_switch_camera);
                // The click may come from the FrameLayout wrapper or the icon itself; for the
                // wrapper, its first child is the icon.
                PressImageView imageView2 = (PressImageView) ((view instanceof FrameLayout)? ((ViewGroup)view).getChildAt(0) : view);
                imageView2.setImageResource(enable ? R.drawable.live_camera_enable2 : R.drawable.live_camera_disable2);
                if (enable) {
                    imageView1.clearColorFilter();
                } else {
                    imageView1.setColorFilter(Color.GRAY);
                }
                break;
            case R.id.fl_switch_camera:
            case R.id.iv_switch_camera:
                // Switching camera is posted only when RtcUtil.enableVideoTrack() returns true.
                if (!RtcUtil.enableVideoTrack()) return;
                main.baseLayout.postToFront("1", "more_event");
                break;
            case R.id.fl_mute:
            case R.id.iv_mute:
                main.baseLayout.postToFront("2", "more_event");
                // enabled is true when the toggle left the mic muted: the icon turns red and the
                // level bar is hidden.
                boolean enabled = !RtcUtil.enableAudioTrack();
                PressImageView imageView3 = (PressImageView) ((view instanceof FrameLayout)? ((ViewGroup)view).getChildAt(0) : view);
                imageView3.setImageResource(enabled ? R.drawable.live_mic_mute : R.drawable.live_mic);
                imageView3.setColorFilter(enabled ? Color.RED : Color.WHITE);
                if (mLive.isMeeting() && pbMic != null) {
                    pbMic.setVisibility(enabled? View.INVISIBLE : View.VISIBLE);
                }
                break;
            case R.id.fl_speaker:
            case R.id.iv_speaker:
                main.baseLayout.postToFront("12", "more_event");
                break;
            case R.id.fl_more:
            case R.id.iv_more:
                if (mOnInputListener != null) {
                    mOnInputListener.onMore();
                }
                break;
        }
    }

    public void setOnInputListener(OnInputListener listener) {
        this.mOnInputListener = listener;
    }

    public void setTalk(int status) {
        talkMode = status;
        FrameLayout frameLayout = mRootView.findViewById(R.id.iv_talk);
        // The meeting layout may lack iv_talk. talkMode is stored anyway, before this check.
        if (frameLayout == null) return;
        PressImageView imageView = (PressImageView) frameLayout.getChildAt(0);
        frameLayout.setClickable(status != -1);
        // For example, setTalk(1) makes the button clickable and red, and setTalk(-1) makes it
        // unclickable and gray.
        imageView.setColorFilter(status == -1 ? Color.GRAY : status == 0 ? Color.WHITE : Color.RED);
    }

    public int getTalkMode() {
        return talkMode;
    }

    public void setMentionMember(String uid, String nick){
        // Inserts the mention, then opens the chat bar with the keyboard, as tv_input does.
        etInput.mentionUser(uid, nick);
        mChatView.setVisibility(View.VISIBLE);
        showInputMethod();
    }

    public void toggleView() {
        // An open chat bar is closed first; only otherwise does the control bar flip between
        // VISIBLE and INVISIBLE.
        if (mChatView.getVisibility() == View.VISIBLE) {
            hideExtOrKeyboard();
        } else {
            boolean visible = mRootView.getVisibility() == View.VISIBLE;
            mRootView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public boolean isShown() {
        return mRootView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void update(boolean visible, int height) {
        // Any reported positive keyboard height is copied to the panel, so the emoji panel matches
        // the last keyboard height.
        if (height > 0 && mExtensionPanel.getLayoutParams().height != height) {
            mExtensionPanel.getLayoutParams().height = height;
        }
        if (visible) {
            // With the chat bar closed, core is told to shift by the keyboard height. For example,
            // a 300 px keyboard sends "300" on show and "-300" on hide.
            if (mChatView.getVisibility() == View.GONE) {
                core.onMessage(core, String.valueOf(height), "adjust_keyboard");
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChatView.getLayoutParams();
                // The chat bar is lifted above the keyboard. If the emoji panel was open it is
                // hidden, since the keyboard replaces it; otherwise etInput gets focus.
                params.bottomMargin = height;
                mChatView.setLayoutParams(params);
                if (mExtensionPanel.getVisibility() == View.VISIBLE) {
                    mExtensionPanel.setVisibility(View.GONE);
                } else {
                    etInput.setFocusable(true);
                    etInput.setFocusableInTouchMode(true);
                    etInput.requestFocus();
                }
            }
        } else {
            // A deferred panel opens in the keyboard's place, and the method returns without
            // notifying the listener.
            if (isNeedExtShow) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChatView.getLayoutParams();
                params.bottomMargin = 0;
                mChatView.setLayoutParams(params);
                mExtensionPanel.setVisibility(View.VISIBLE);
                isNeedExtShow = false;
                return;
            }
            if (mChatView.getVisibility() == View.GONE) {
                core.onMessage(core, String.valueOf(-height), "adjust_keyboard");
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mChatView.getLayoutParams();
                params.bottomMargin = 0;
                mChatView.setLayoutParams(params);
                // The chat bar stays open after the keyboard hides only while etInput still has
                // focus, as when the emoji panel takes over.
                if (!etInput.hasFocus()) {
                    mChatView.setVisibility(View.GONE);
                }
            }
        }
        mOnInputListener.onKeyboard(visible, height);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action is handled. It needs an active network and a connected MQTT client,
        // else a toast is shown. Empty text is ignored, and sent text is cleared.
        if (actionId == EditorInfo.IME_ACTION_SEND) {//send
            if (AppUtil.hasActiveNetwork(main) && MqttUtil.isConnected()) {
                String content = etInput.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    if (mOnInputListener != null) {
                        mOnInputListener.send(content, etInput.convertMentionExtra());
                    }
                    etInput.setText(null);
                }
            } else {
                CommonUtil.toast("发送失败，请检测网络");
            }
        }
        // Returns true for every action, so the editor action is always consumed.
        return true;
    }

    @Override
    public void onEmojiItemClick(int codePoint) {
        // Selection ends of -1 are clamped to 0, and min/max orders a reversed selection. The
        // emoji replaces the selected range; a code point above U+FFFF becomes two chars.
        int start = Math.max(etInput.getSelectionStart(), 0);
        int end = Math.max(etInput.getSelectionEnd(), 0);
        String string = new String(Character.toChars(codePoint));
        etInput.getText().replace(Math.min(start, end), Math.max(start, end), string);
        etInput.requestFocus();
    }

    @Override
    public void requestDelete() {
        Editable text = etInput.getText();
        int start = Math.max(etInput.getSelectionStart(), 0);
        int end = Math.max(etInput.getSelectionEnd(), 0);
        // A non-empty selection is deleted as a whole.
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
            return;
        }
        if (start > 0) {
            // A low surrogate before the cursor means a two-char pair, so both chars go. For
            // example, with the cursor at 5 and a low surrogate at 4, chars 3 to 5 are removed. At
            // cursor 0 nothing happens.
            if (Character.isLowSurrogate(text.charAt(start - 1))) {
                text.delete(start - 2, start);
            } else {
                text.delete(start - 1, start);
            }
        }
    }

    public void onDestroy() {
        // mAdjustResize is null if destroy comes before the delayed creation in onLoad.
        if (mAdjustResize != null) {
            mAdjustResize.dismiss();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Back on the chat editor closes the panel or keyboard and consumes the key; other views
        // and keys pass through.
        if (view.getId() == R.id.et_input && keyCode == KeyEvent.KEYCODE_BACK) {
            hideExtOrKeyboard();
            return true;
        }
        return false;
    }

    /**
     * send gets the trimmed-free raw text and the mention data from convertMentionExtra;
     * onKeyboard gets the visibility and the keyboard or panel height in pixels.
     */
    public interface OnInputListener {

        void send(String text, JsonModal mentions);

        void onKeyboard(boolean show, int height);

        void onAudiences();

        void onTalkSetting();

        void onTalk();

        void onMore();
    }
}
