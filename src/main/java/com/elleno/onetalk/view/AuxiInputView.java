/*
 * Builds and runs the chat input bar. It has a text box whose trailing button switches between
 * send and more, a hold-to-talk voice recorder, and an extension panel that shows either an emoji
 * grid or an action grid. It also has an optional service menu row, a quoted-message banner and
 * two multi-select toolbars. onLoad must run first: it inflates and wires the views, docks the bar
 * at the bottom, loads the panels and starts keyboard tracking. Events go out through
 * OnInputListener. isNeedExtShow links the emoji and more clicks to update(), so the panel opens
 * only once the keyboard is gone.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.app.TransparentActivity;
import com.elleno.onetalk.fix.FixAdjustResize;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixGrantPort;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.MediaRecorderHelper;
import com.elleno.onetalk.fix.MentionEditText;
import com.elleno.onetalk.fix.chat.ChatEmojiAdapter;
import com.elleno.onetalk.fix.chat.ChatExtensionAdapter;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.onetalk.fix.chat.ServiceMenuAdapter;
import com.elleno.onetalk.fix.chat.ServiceMenuInfo;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.ButtonColor;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The object is its own listener for clicks, touches, long presses, panel item callbacks, mic
 * level updates and keyboard status, so every input event lands here and shares the fields below.
 */
public class AuxiInputView implements View.OnClickListener, ChatExtensionAdapter.Callbacks, ChatEmojiAdapter.Callbacks,
        View.OnTouchListener, View.OnLongClickListener,
        MediaRecorderHelper.onUpdateMicStatusListener, FixAdjustResize.KeyBoardStatusListener {
    private MentionEditText mEtInput;
    private Button mBtnSend;
    private ImageButton mBtnAudio;
    private ImageButton mBtnExt;
    private Button mBtnAudioHold;
    private FrameLayout mExtensionPanel; // extension panel container
    private View mChatExtContent;
    private View mChatEmojiContent;
    private View mLlInput;
    private View mLlService;
    private AuxiChatExtensionView mAuxiChatExt;
    private AuxiChatEmojiView mAuxiChatEmoji;
    private MediaRecorderHelper mRecorderHelper;// 录音助手

    /**
     * True only after onLongClick has started the recorder successfully; touch up, cancel and move
     * ignore the gesture while it is false, and finishRecording resets it.
     */
    private boolean isStartRecording;
    /**
     * Starts false, so long press, touch, the audio and emoji buttons and extension items all do
     * nothing until setAllow(true) is called.
     */
    private boolean isAllow; // 允许互动
    /**
     * Set by ACTION_MOVE when the finger drifts too far and by ACTION_CANCEL; finishRecording
     * reads it to decide between discarding and sending the file.
     */
    private boolean isCancelRecord;//是否取消录音
    /**
     * Set by the emoji and more clicks and read by update(false, ...), which then opens the panel;
     * every keyboard status callback clears it.
     */
    private boolean isNeedExtShow; // check ext panel need to show when keyboard hide.
    /**
     * Once set by listenAction, the first text entry, a voice recording and extension item taps
     * each report onActionChanged.
     */
    private boolean isCheckAction;
    /**
     * When set, the send path attaches the mention data from the text box as the extra argument.
     */
    private boolean isEnableMention;
    private View rootView;
    private CoreActivity main;
    private OnInputListener mOnInputListener;
    private FixCoreView core;
    private float startX;
    private float startY;
    private View mMultiSelectPanel;
    private View mMultiSelectPanel2;
    private View mRefView;
    /**
     * Quoted message for a reply; it is passed as the third argument of onSendText and dropped
     * after a send.
     */
    private JsonModal mRefData;
    /**
     * Passed to the extension view in loadPanel under "flags"; it stays 0 for the first load
     * unless setPanel reloads with a new value.
     */
    private int flags;
    /**
     * Created last in onLoad, so any method that asks it for keyboard visibility needs onLoad to
     * have finished.
     */
    private FixAdjustResize mFixAdjustResize;

    /**
     * Callbacks from the bar to the hosting chat screen; enableMention also hands this listener to
     * the text box.
     */
    public interface OnInputListener {
        void deleteSelected();
        void onDrawPad();
        void onHideKeyboard();
        void onRecordingAudio();
        void onOperatingInput();
        void onExpandingExtPanel();
        void requestScrollToEnd();
        void onSelectClear();
        void onSelectOk();
        void onActionChanged();
        void onMentionCharInput();
        void selectToForward(boolean b);
        void onSendText(String text, JsonModal extra, JsonModal reply);
        void onSendUrl(String url);
        void onSendAudio(long duration, String filePath);
        void setMultiSelecting(boolean enable);
        String requestPartnerUID();
    }

    /**
     * The order matters: initView finds views in the inflated layout, setupLayout attaches that
     * layout, and loadPanel fills the extension panel found by initView.
     */
    public View onLoad(FixCoreView view){
        core = view;
        main = view.main;
        rootView = view.getScaledLayout(R.layout.auxi_input_view);
        initView();
        setupLayout();
        loadPanel();
        mFixAdjustResize = new FixAdjustResize(view.main, this);
        return rootView;
    }

    /**
     * 初始化控件
     * init views
     */
    private void initView() {
        mExtensionPanel = (FrameLayout) rootView.findViewById(R.id.fl_extension);
        mEtInput = (MentionEditText) rootView.findViewById(R.id.et_input);
        mBtnSend = (Button) rootView.findViewById(R.id.btn_send);
        mBtnAudio = (ImageButton) rootView.findViewById(R.id.btn_audio);
        // Kept local because the emoji button is only told apart later by its id in onClick.
        ImageButton mBtnEmoji = (ImageButton) rootView.findViewById(R.id.btn_emoji);
        mBtnExt = (ImageButton) rootView.findViewById(R.id.btn_ext);
        //按住说话
        mBtnAudioHold = (Button) rootView.findViewById(R.id.btn_audio_hold);

        mBtnAudio.setOnClickListener(this);
        mBtnEmoji.setOnClickListener(this);
        mBtnExt.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
        mBtnAudioHold.setOnTouchListener(this);
        mBtnAudioHold.setOnLongClickListener(this);

        mEtInput.setMentionTextColor(main.getResColor(R.color.page_cell_title));

        mEtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A positive count means characters were inserted; a pure deletion reports
                // onOperatingInput instead.
                if (count > 0) {
                    // The pattern is compiled on the first insertion and then kept in the field.
                    if (mUrlPattern == null) {
                        mUrlPattern = Pattern.compile("(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]+[a-zA-Z0-9/]$");
                    }

                    if (count > 12 && mUrlPattern.matcher(s).matches()) {
                        mOnInputListener.onSendUrl(s.toString());
                    }
                } else {
                    mOnInputListener.onOperatingInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached while it switches buttons and reattached at the end, so
                // callbacks raised during this step cannot re-enter it.
                mEtInput.removeTextChangedListener(this);
                //文字框不为空时显示发送按钮
                if (s.length() > 0) {
                    // The visibility check makes the switch, and onActionChanged, happen once per
                    // change from empty to non-empty rather than on every keystroke.
                    if (mBtnSend.getVisibility() != View.VISIBLE) {
                        if (isCheckAction) mOnInputListener.onActionChanged();
                        showSendButton();
                    }
                } else {
                    if (mBtnExt.getVisibility() != View.VISIBLE) {
                        showExtButton();
                    }
                }
                mEtInput.addTextChangedListener(this);
            }
        });

        mEtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Restores the send button when the box regains focus with leftover text, for
                // example after leaving voice mode, which had set the more button.
                if (hasFocus && mEtInput.length() > 0 && mBtnSend.getVisibility() != View.VISIBLE) {
                    showSendButton();
                }
            }
        });

        // Recordings go to the app file path named by the file_record string, and this object
        // receives the recorder's mic status updates.
        mRecorderHelper = new MediaRecorderHelper(AppUtil.getFilePath(main, main.getString(R.string.file_record)));
        mRecorderHelper.setOnUpdateMicStatusListener(this);
    }

    /**
     * 初始化总体布局
     */
    private void setupLayout() {
        // The bar is docked full width at the bottom of the base layout and takes its own height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        core.main.getBaseLayout().putView(rootView, layoutParams);

        // The chat view is made to fill the space above the view with id chat_footer, pushed down
        // by the title height.
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentParams.addRule(RelativeLayout.ABOVE, R.id.chat_footer);
        parentParams.topMargin = core.getResources().getDimensionPixelOffset(R.dimen.title_height);
        core.setLayoutParams(parentParams);

    }

    private void loadPanel() {
        // 加载扩展面板布局(表情、拓展布局)
        mExtensionPanel.removeAllViews();
        // The panel starts at the saved "keyboard_height" preference, falling back to the minimum
        // keyboard dimension; update() resizes it again when the real keyboard height differs.
        int defHeight = main.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);
        int height = main.getMainPref().getInt("keyboard_height", defHeight);
        if(height != defHeight){
            mExtensionPanel.getLayoutParams().height = height;
        }

        // 更多（拓展面板）和emoji布局
        mAuxiChatExt = new AuxiChatExtensionView();
        // The flags go in so the extension view can build its action grid from them.
        JsonModal data = new JsonModal(false);
        data.put("flags", flags);
        mChatExtContent = mAuxiChatExt.onLoad(core, 0, 0, data);
        mAuxiChatExt.setOnChatExtItemClickListener(this);
        mAuxiChatEmoji = new AuxiChatEmojiView();
        mChatEmojiContent = mAuxiChatEmoji.onLoad(core, 0, 0, null);
        mAuxiChatEmoji.setOnChatEmojiItemClickListener(this);

        // Both contents fill the same frame, and onClick picks one by toggling their visibility.
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mExtensionPanel.addView(mChatEmojiContent, contentLayoutParams);
        mExtensionPanel.addView(mChatExtContent, contentLayoutParams);
    }

    /**
     * There is no call here that turns these notifications off again.
     */
    public void listenAction(){
        this.isCheckAction = true;
    }

    /**
     * Returns null rather than an empty string when the box is empty.
     */
    public String getDraft(){
        if(mEtInput.length() > 0) {
            return mEtInput.getText().toString();
        }
        return null;
    }

    public void setDraft(CharSequence text){
        mEtInput.setText(text);
    }

    /**
     * After a ViewStub inflates it is no longer found by id, so this must run at most once per
     * loaded layout.
     */
    public void initService(List<ServiceMenuInfo> menus, ServiceMenuAdapter.Callbacks cb) {
        ViewStub ivStub = (ViewStub) rootView.findViewById(R.id.vs_service_icon);
        ViewStub panelStub = (ViewStub) rootView.findViewById(R.id.vs_service_panel);
        ivStub.inflate();
        panelStub.inflate();
        RecyclerView rvMenu = (RecyclerView) rootView.findViewById(R.id.rv_menu);

        ImageButton ivOff = (ImageButton) rootView.findViewById(R.id.iv_service_off);
        ImageButton ivOn = (ImageButton) rootView.findViewById(R.id.iv_service_on);
        mLlInput = rootView.findViewById(R.id.ll_input);
        mLlService = rootView.findViewById(R.id.ll_service);
        AppUtil.setBackgroundDrawable(ivOff, new ButtonColor());
        AppUtil.setBackgroundDrawable(ivOn, new ButtonColor());
        ivOff.setOnClickListener(this);
        ivOn.setOnClickListener(this);

        // handle menu
        rvMenu.setLayoutManager(new GridLayoutManager(main, menus.size()));
        rvMenu.setHasFixedSize(true);
        rvMenu.addItemDecoration(new ItemDividerDecoration(main, 0));
        rvMenu.setNestedScrollingEnabled(false);
        rvMenu.setAdapter(new ServiceMenuAdapter(menus, cb));

        // Service mode starts with the input row hidden; only the panel is closed here, and the
        // keyboard is not asked to go away.
        if(this.isExtOrKeyboardShow()){
            mExtensionPanel.setVisibility(View.GONE);
        }
        mLlInput.setVisibility(View.GONE);
    }

    public void setMentionMember(String uid, String name){
        mEtInput.mentionUser(uid, name);
    }

    public void disableInput(){
        // Without a service row the input row is hidden. With one, every child but the last is
        // removed: 4 children drops indexes 0 to 2 and keeps index 3, and 1 child removes nothing.
        if(this.mLlService == null) {
            rootView.findViewById(R.id.ll_input).setVisibility(View.GONE);
        }else{
            ViewGroup svcPanel = (ViewGroup)mLlService;
            int count = svcPanel.getChildCount();
            if(count > 1){
                svcPanel.removeViews(0, count - 1);
            }
        }
    }

    /**
     * 长按说话
     */
    @Override
    public boolean onLongClick(View v) {
        // Returning false in the blocked cases leaves the long press unconsumed. The checks run in
        // order: interaction allowed, no call in progress, then audio permission.
        if (!isAllow) {
            return false;
        }
        if(RtcUtil.isTalking()) {
            core.showTextToast("您正在通话中");
            return false;
        }
        if (!GrantPermission.checkAudio(main, false)) {
            return false;
        }

        // 显示录音提示
        if(isCheckAction){
            mOnInputListener.onActionChanged();
        }
        AuxiAudioRecording.layout(core);
        // If the recorder fails to start, the toast is shown and the recorder and overlay are
        // closed, but onRecordingAudio still fires and true is still returned.
        isStartRecording = mRecorderHelper.startRecord();
        if (!isStartRecording) {
            core.showTextToast("无法开启录音");
            mRecorderHelper.stopAndRelease();
            FixUtil.closeTop(core);
        }
        mOnInputListener.onRecordingAudio();
        return true;
    }

    /**
     * Cancels the recorder so a recording in progress does not outlive the screen.
     */
    public void destroy() {
        mRecorderHelper.cancel();
    }

    /**
     * Compiled lazily by the text watcher on the first insertion.
     */
    private Pattern mUrlPattern;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every touch while interaction is blocked keeps the hold button from reacting
        // at all, including its long press.
        if (!isAllow) {
            return true;
        }

        // Raw getAction is used without masking, so extra-pointer events match no case and fall
        // through to return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                mBtnAudioHold.setText(R.string.chat_audio_held);
                break;
            case MotionEvent.ACTION_UP:
                mBtnAudioHold.setText(R.string.chat_audio_released);
                // Lifting before a long press started recording only resets the label.
                if (!isStartRecording) return false;
                finishRecording();
                break;
            case MotionEvent.ACTION_CANCEL:
                mBtnAudioHold.setText(R.string.chat_audio_released);
                if (!isStartRecording) return false;
                // The cancel flag is raised only for this finishRecording call and lowered again,
                // so the next recording does not begin cancelled.
                isCancelRecord = true;
                finishRecording();
                isCancelRecord = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isStartRecording) return false;

                float currentX = event.getX();
                float currentY = event.getY();

                // 手指横向滑动超过屏幕宽度的1/3或纵向超过视图高度的1/4，取消录音
                if (Math.abs(startX - currentX) > CoreActivity.SCREEN_WIDTH / 3
                        || Math.abs(startY - currentY) > core.getHeight() / 4) {
                    main.baseLayout.post("cancel", "$t:-1");
                    mBtnAudioHold.setText(R.string.chat_audio_cancel);
                    isCancelRecord = true;
                } else {
                    main.baseLayout.post("start", "$t:-1");
                    mBtnAudioHold.setText(R.string.chat_audio_held);
                    isCancelRecord = false;
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // This runs for every click before any null check, so the listener must be set before the
        // bar can be clicked.
        mOnInputListener.onOperatingInput();
        switch (v.getId()) {
            // Clear button on the quoted-message banner inflated by setRef.
            case R.id.btn_clear:
                setRef(null, null, false);
                break;
            case R.id.tv_select_clear: // 取消选择
                this.mOnInputListener.onSelectClear();
                break;
            case R.id.tv_select_ok: // 多选OK
                this.mOnInputListener.onSelectOk();
                break;
            case R.id.tv_merge_forward: // 合并转发
                this.mOnInputListener.selectToForward(true);
                this.exitMultiSelectMode();
                break;
            case R.id.tv_direct_forward: // 逐条转发
                this.mOnInputListener.selectToForward(false);
                this.exitMultiSelectMode();
                break;
            case R.id.tv_delete: // 删除所选
                this.mOnInputListener.deleteSelected();
                this.exitMultiSelectMode();
                break;
            // Switching to the service row closes the panel, but not the keyboard.
            case R.id.iv_service_off:
                if(isExtOrKeyboardShow()){
                    mExtensionPanel.setVisibility(View.GONE);
                }
                mLlInput.setVisibility(View.GONE);
                mLlService.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_service_on:
                if(isExtOrKeyboardShow()){
                    mExtensionPanel.setVisibility(View.GONE);
                }
                mLlInput.setVisibility(View.VISIBLE);
                mLlService.setVisibility(View.GONE);
                break;
            case R.id.btn_send:// 文字发送
                String content = mEtInput.getText().toString();
                // TextUtils.isEmpty rejects only empty text, so whitespace-only text is still
                // sent.
                if (!TextUtils.isEmpty(content) && mOnInputListener != null) {
                    JsonModal extra = null;
                    if(isEnableMention){
                        extra = mEtInput.convertMentionExtra();
                    }
                    this.mOnInputListener.onSendText(content, extra, mRefData);
                    mEtInput.clear();
                    // The reference is dropped only when present, because setRef(null, ...) works
                    // on the banner view.
                    if(mRefData != null){
                        this.setRef(null, null, false);
                    }
                }
                break;
            case R.id.btn_audio:  // 点击音频小喇叭
                if (!isAllow) {
                    return;
                }
                // True when switching into voice mode (the hold button was hidden); the icon then
                // shows a keyboard for switching back.
                boolean audioVisible = mBtnAudioHold.getVisibility() == View.GONE;
                mBtnAudio.setImageResource(audioVisible ? R.drawable.chat_keyboard : R.drawable.chat_audio);
                mBtnAudioHold.setVisibility(audioVisible ? View.VISIBLE : View.GONE);
                mEtInput.setVisibility(audioVisible ? View.GONE : View.VISIBLE);
                // Entering voice mode closes the keyboard and panel and restores the more button,
                // since the text box is hidden. Leaving it brings the send button back if a draft
                // remains.
                if(audioVisible){
                    this.hideExtOrKeyboard();
                    this.showExtButton();
                }else{
                    if(mEtInput.length() > 0){
                        this.showSendButton();
                    }
                }
                break;
            case R.id.btn_emoji: // 点击表情按钮
                if (!isAllow) {
                    return;
                }

                // If emoji content is hidden or the panel is closed, the panel switches to emoji
                // and the open is marked pending. When the keyboard is up it is dismissed, and
                // update() opens the panel once the keyboard reports hidden; otherwise the panel
                // opens at once. Tapping while emoji is already showing changes nothing and does
                // not close it.
                if (mChatEmojiContent.getVisibility() == View.GONE || mExtensionPanel.getVisibility() == View.GONE) { // 因为ext面板的高度是和键盘高度一样的，可能键盘此时不显示面板也是隐藏
                    isNeedExtShow = true;
                    mChatExtContent.setVisibility(View.GONE);
                    mChatEmojiContent.setVisibility(View.VISIBLE);
                    if (mOnInputListener != null){
                        mOnInputListener.requestScrollToEnd();
                    }
                }
                if (mFixAdjustResize.isKeyBoardVisible()) {
                    this.hideSoftKeyboard();
                } else {
                    this.mExtensionPanel.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_ext: // 更多点击
                // Same flow as emoji, but it shows the action grid, resets the trailing button to
                // more and also reports onExpandingExtPanel.
                if (mChatExtContent.getVisibility() == View.GONE || mExtensionPanel.getVisibility() == View.GONE) {
                    isNeedExtShow = true;
                    mChatExtContent.setVisibility(View.VISIBLE);
                    mChatEmojiContent.setVisibility(View.GONE);
                    this.showExtButton();
                    if (mOnInputListener != null){
                        mOnInputListener.requestScrollToEnd();
                        mOnInputListener.onExpandingExtPanel();
                    }
                }
                if (mFixAdjustResize.isKeyBoardVisible()) {
                    this.hideSoftKeyboard();
                } else {
                    this.mExtensionPanel.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 录音完成
     */
    private void finishRecording() {
        // Stopping and checking the duration in milliseconds: 800 shows the too-short toast and
        // sends nothing, while 1500 is sent with the file path. Either way the overlay is closed
        // and the recording flag cleared.
        if (isCancelRecord) { // 取消录音
            mRecorderHelper.cancel();
        } else { // 发送录音
            mRecorderHelper.stopAndRelease();
            int duration = mRecorderHelper.getDuration();
            if(duration < 1000){
                core.showTextToast("录音时间过短");
            }else {
                mOnInputListener.onSendAudio(duration, mRecorderHelper.getCurrentFilePath());
            }
        }
        FixUtil.closeTop(core);
        isStartRecording = false;
    }

    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEtInput.getWindowToken(), 0);
        }
        // Moving focus to the chat view takes it away from the text box as well.
        core.requestFocus();
    }

    private void showExtButton() {
        mBtnExt.setVisibility(View.VISIBLE);
        mBtnSend.setVisibility(View.GONE);
    }

    private void showSendButton() {
        mBtnSend.setVisibility(View.VISIBLE);
        mBtnExt.setVisibility(View.GONE);
    }

    /**
     *  判断扩展面板或者键盘是否显示
     */
    public boolean isExtOrKeyboardShow() {
        // True when either the panel or the keyboard is showing.
        return this.mExtensionPanel.getVisibility() == View.VISIBLE || mFixAdjustResize.isKeyBoardVisible();
    }

    /**
     *  隐藏扩展面板和键盘
     */
    public void hideExtOrKeyboard() {
        this.hideSoftKeyboard();
        mEtInput.clearFocus();
        this.mExtensionPanel.setVisibility(View.GONE);
        // Clearing the pending flag stops the keyboard-hidden callback that follows from reopening
        // the panel.
        this.isNeedExtShow = false;
    }

    public void setOnInputListener(OnInputListener listener) {
        mOnInputListener = listener;
    }

    public void setAllow(boolean allow) {
        this.isAllow = allow;
    }

    /**
     * Shows the hold button with the given text without hiding the text box.
     */
    public void setButtonHint(String hint) {
        mBtnAudioHold.setVisibility(View.VISIBLE);
        mBtnAudioHold.setText(hint);
    }

    /**
     * Rebuilds both panel contents; the new content views replace the old ones and the item
     * listeners are set again.
     */
    public void setPanel(int flags) {
        this.flags = flags;
        this.loadPanel();
    }

    public void enableMention() {
        isEnableMention = true;
        // The listener passed is the one current at this moment, so setOnInputListener must come
        // first.
        mEtInput.setOnInputListener(this.mOnInputListener);
    }

    public void enterMultiSelectMode() {
        // The first call finds nothing, so it inflates the stub and wires the three buttons; later
        // calls just show the panel again.
        mMultiSelectPanel = rootView.findViewById(R.id.ll_multi_select_op);
        if(mMultiSelectPanel == null){
            ViewStub multiSelectStub = (ViewStub) rootView.findViewById(R.id.vs_multi_select_op);
            multiSelectStub.inflate();
            mMultiSelectPanel = rootView.findViewById(R.id.ll_multi_select_op);
            TextView tvMergeForward = (TextView)mMultiSelectPanel.findViewById(R.id.tv_merge_forward);
            TextView tvDirectForward = (TextView)mMultiSelectPanel.findViewById(R.id.tv_direct_forward);
            TextView tvDelete = (TextView)mMultiSelectPanel.findViewById(R.id.tv_delete);
            tvMergeForward.setOnClickListener(this);
            tvDirectForward.setOnClickListener(this);
            tvDelete.setOnClickListener(this);

            AppUtil.setBackgroundDrawable(tvMergeForward, new ButtonColor(0xffffffff));
            AppUtil.setBackgroundDrawable(tvDirectForward, new ButtonColor(0xffffffff));
            AppUtil.setBackgroundDrawable(tvDelete, new ButtonColor(0xffffffff));
        }else {
            mMultiSelectPanel.setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.ll_input).setVisibility(View.GONE);
        if(this.mLlService != null){
            mLlService.setVisibility(View.GONE);
        }
        this.hideExtOrKeyboard();
    }

    public void exitMultiSelectMode() {
        if(this.mLlService != null){
            mLlService.setVisibility(View.VISIBLE);
        } else{
            rootView.findViewById(R.id.ll_input).setVisibility(View.VISIBLE);
        }
        // mMultiSelectPanel is set only by enterMultiSelectMode, which must have run before this.
        // The service row comes back when service mode was set up, otherwise the input row.
        this.mOnInputListener.setMultiSelecting(false);
        mMultiSelectPanel.setVisibility(View.GONE);
    }

    public void enterMultiSelectMode2(int count) {
        mMultiSelectPanel2 = rootView.findViewById(R.id.ll_multi_select_op2);
        if(mMultiSelectPanel2 == null){
            ViewStub multiSelectStub = (ViewStub) rootView.findViewById(R.id.vs_multi_select_op2);
            multiSelectStub.inflate();
            mMultiSelectPanel2 = rootView.findViewById(R.id.ll_multi_select_op2);
            TextView clear = (TextView)mMultiSelectPanel2.findViewById(R.id.tv_select_clear);
            TextView ok = (TextView)mMultiSelectPanel2.findViewById(R.id.tv_select_ok);
            clear.setOnClickListener(this);
            ok.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(clear, new ButtonColor(0xffffffff));
            AppUtil.setBackgroundDrawable(ok, new ButtonColor(0xffffffff));
            // The count is written only on first inflation; later entries show whatever was last
            // set, so callers refresh it with updateMultiSelectCount.
            updateMultiSelectCount(count);
        }else {
            mMultiSelectPanel2.setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.ll_input).setVisibility(View.GONE);
        if(this.mLlService != null){
            mLlService.setVisibility(View.GONE);
        }
        this.hideExtOrKeyboard();
    }

    public void updateMultiSelectCount(int count) {
        TextView tvNum = (TextView) mMultiSelectPanel2.findViewById(R.id.tv_selected_hint);
        // A count of 0 shows a separate label; 3 shows the label followed by 3. It requires the
        // second panel to have been inflated.
        tvNum.setText(count == 0 ? "未选择" : "已选择: " + count);
    }

    public void clearInput() {
        mEtInput.clear();
    }

    private void showSoftKeyboard(){
        mEtInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEtInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void setInput(CharSequence text) {
        if (mEtInput.getVisibility() == View.VISIBLE) {
            // Only applies while the text box is showing, not in voice mode; the text is replaced
            // and the keyboard opened.
            mEtInput.setText(text);
            showSoftKeyboard();
        }
    }

    public void forceShowKeyboard(){
        if (mEtInput.getVisibility() == View.VISIBLE) {
            showSoftKeyboard();
        }
    }

    public void clearFocus() {
        // Focus is dropped only when the box has it but no keyboard is showing, so a user who is
        // typing keeps it.
        if (mEtInput.getVisibility() == View.VISIBLE && mEtInput.isFocused() && !mFixAdjustResize.isKeyBoardVisible()) {
            mEtInput.clearFocus();
            core.requestFocus();
        }
    }

    public void setRef(JsonModal ref, String user, boolean mention){
        // The null path needs the banner to exist from an earlier non-null call; it hides it,
        // drops the data and empties its views.
        if(ref == null){
            mRefView.setVisibility(View.GONE);
            mRefData = null;
            MessageRef.clear(
                (TextView) mRefView.findViewById(R.id.tv_name),
                (TextView) mRefView.findViewById(R.id.tv_content),
                (ImageView) mRefView.findViewById(R.id.iv_icon),
                (ImageView) mRefView.findViewById(R.id.iv_img)
            );
            return;
        }

        // The banner is inflated and its clear button wired on first use; afterwards it is just
        // shown again.
        mRefView = rootView.findViewById(R.id.ll_msg_ref);
        if(mRefView == null){
            ViewStub msgRefStub = (ViewStub) rootView.findViewById(R.id.vs_msg_ref);
            msgRefStub.inflate();
            mRefView = rootView.findViewById(R.id.ll_msg_ref);
            ImageButton btn = (ImageButton) mRefView.findViewById(R.id.btn_clear);
            btn.setOnClickListener(this);
        } else {
            mRefView.setVisibility(View.VISIBLE);
        }

        MessageRef.render(0, ref, user,
            (TextView) mRefView.findViewById(R.id.tv_name),
            (TextView) mRefView.findViewById(R.id.tv_content),
            (ImageView) mRefView.findViewById(R.id.iv_icon),
            (ImageView) mRefView.findViewById(R.id.iv_img)
        );

        mRefData = ref;
        // With mention set, the sender id from the reference's "from" field is inserted as a
        // mention under the given name.
        if(mention){
            this.setMentionMember(ref.optString("from"), user);
        }
        // The keyboard request is posted 100 ms later instead of being made at once.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard();
            }
        }, 100L);
    }

    public JsonModal getRef() {
        return mRefData;
    }

    /**
     * Emoji 点击事件
     */
    @Override
    public void onEmojiItemClick(int emojiCode) {
        if (mEtInput.getVisibility() == View.VISIBLE) {
            // A missing selection reports -1 and is clamped to 0. Using min and max also handles a
            // reversed selection: start 5 and end 2 replaces 2 to 5.
            int start = Math.max(mEtInput.getSelectionStart(), 0);
            int end = Math.max(mEtInput.getSelectionEnd(), 0);

            //插入表情
            String emojiText = new String(Character.toChars(emojiCode));
            Editable editable = mEtInput.getText();
            editable.replace(Math.min(start, end), Math.max(start, end), emojiText);
            mEtInput.requestFocus();
        }
    }

    /**
     * 删除选中内容或光标前的一个字符
     */
    @Override
    public void requestDelete() {
        Editable editable = mEtInput.getText();
        int start = Math.max(mEtInput.getSelectionStart(), 0);
        int end = Math.max(mEtInput.getSelectionEnd(), 0);

        // With a selection, the whole range is removed; otherwise one code point before the caret
        // is removed.
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
        } else {
            if (start > 0) {
                // For an emoji stored as a pair at positions 0 and 1 with the caret at 2, the low
                // surrogate at 1 is seen and 0 to 2 is deleted; a plain character deletes only 1
                // to 2. At caret 0 nothing happens.
                if (Character.isLowSurrogate(editable.charAt(start-1))) {
                    editable.delete(start-2, start);
                } else {
                    editable.delete(start-1, start);
                }
            }
        }
    }

    @Override
    public void onExtItemClick(int res) {
        if (!isAllow) {
            return;
        }

        if(isCheckAction){
            mOnInputListener.onActionChanged();
        }

        if(res == R.drawable.chat_ext_capture){
            boolean grant = FixGrantPort.forCamera(true)
                    .to(this, "onExtItemClick", new Class[]{int.class}, new Object[]{res})
                    .check(main);
            if(!grant){
                return;
            }
            // The second argument depends on whether a call is in progress.
            ChatCamera.record(main, RtcUtil.isTalking() ? 3 : 2);
        }else if(res == R.drawable.chat_ext_voice) {
            boolean grant = FixGrantPort.forAudio()
                    .to(this, "onExtItemClick", new Class[]{int.class}, new Object[]{res})
                    .check(main);
            if(!grant){
                return;
            }
            JsonModal data = new JsonModal(false);
            data.put("entry", "audio_recognize");
            FixUtil.openFadePage(core, AuxiAudioInputPage.class, TransparentActivity.class, null, data);
        }else if(res == R.drawable.chat_ext_picture) {
            boolean grant = FixGrantPort.forStorage()
                    .to(this, "onExtItemClick", new Class[]{int.class}, new Object[]{res})
                    .delay(100L)
                    .check(main);
            if(!grant){
                return;
            }
            ChatGallery.matisse(main, 20);
        } else if(res == R.drawable.chat_ext_draw) {
            mOnInputListener.onDrawPad();
        } else if(res == R.drawable.chat_ext_file) {
            boolean grant = FixGrantPort.forStorage()
                    .to(this, "onExtItemClick", new Class[]{int.class}, new Object[]{res})
                    .check(main);
            if(!grant){
                return;
            }
            ChatFileChooser.launch(main);
        } else if(res == R.drawable.chat_ext_talk) {
            if(RtcUtil.isTalking()) {
                core.showTextToast("您正在通话中");
                return;
            }
            AuxiTalkChooser.layout(core);
        } else if(res == R.drawable.chat_ext_calendar) {
            boolean grant = FixGrantPort.forStorage()
                    .to(this, "onExtItemClick", new Class[]{int.class}, new Object[]{res})
                    .check(main);
            if(!grant){
                return;
            }
            JsonModal data = new JsonModal(false);
            data.put("entry", "create_calendar");
            data.put("partnerId", mOnInputListener.requestPartnerUID());
            FixUtil.openPage(core, AuxiCalendarPage.class, TaskActivity.class, "新建日程", data);
        } else if(res == R.drawable.chat_ext_cloud) {
            boolean grant = FixGrantPort.forStorage()
                    .to(this, "onExtItemClick", new Class[]{int.class}, new Object[]{res})
                    .check(main);
            if(!grant){
                return;
            }
            JsonModal data = new JsonModal(false);
            data.put("entry", "select_cloud");
            FixUtil.openTabsPage(core, AuxiChatSelectCloudPage.class, new String[]{"我的文件", "部门文件"}, data);
        } else if(res == R.drawable.chat_ext_cv) {
            // This item has no permission check; the selection request is stored in shared state
            // under "select_user" before the page opens.
            JsonModal data = new JsonModal(false);
            data.put("mode", 2);
            data.put("entry", "select_user");
            data.put("bot", true);
            main.setShared("select_user", data);
            FixUtil.openWebPage(core, "select-user-d.html", "选择好友", null);
        } else if(res == R.drawable.chat_ext_location) {
            boolean grant = FixGrantPort.forLocation()
                    .to(this, "onExtItemClick", new Class[]{int.class}, new Object[]{res})
                    .check(main);
            if(!grant){
                return;
            }
            JsonModal data = new JsonModal(false);
            data.put("entry", "location");
            data.put("shot", true);
            FixUtil.openAmap(core, "发送位置", data);
        }
    }

    @Override
    public void onUpdateMicStatus(int duration, double dbVal) {
        // Each update posts the sound level as text to the base layout.
        main.baseLayout.post(String.valueOf(dbVal), "$t:-1");

        // 语音消息最长60秒
        if (duration >= 60000) {
            mBtnAudioHold.setText(String.format(Locale.US, "语音消息长度最多%d秒", 60));

            // The guard lets only the first update at or past 60000 ms finish the recording, so
            // later updates only rewrite the label.
            if (!isStartRecording) return;
            finishRecording();
            isStartRecording = false;
        }
    }

    @Override
    public void update(boolean isKbVisible, int height) {
        // Keyboard shown: the panel closes and any pending open is dropped. Keyboard hidden: a
        // pending open resizes the panel to the reported height if it differs, for example from
        // 600 to 720, redraws both contents and shows it. onHideKeyboard fires on every hide.
        if(isKbVisible){
            isNeedExtShow = false;
            this.mExtensionPanel.setVisibility(View.GONE);
            if (mOnInputListener != null){
                mOnInputListener.requestScrollToEnd();
            }
        } else {
            if (isNeedExtShow) {
                if (mExtensionPanel.getLayoutParams().height != height) {
                    mExtensionPanel.getLayoutParams().height = height;
                    mExtensionPanel.requestLayout();
                    mAuxiChatExt.invalidatePager();
                    mAuxiChatEmoji.invalidateEmojiPanel();
                }
                this.mExtensionPanel.setVisibility(View.VISIBLE);
            }
            isNeedExtShow = false;
            if (mOnInputListener != null){
                mOnInputListener.onHideKeyboard();
            }
        }
    }

}
