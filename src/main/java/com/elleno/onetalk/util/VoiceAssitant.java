/*
 * Runs a floating voice-assistant overlay as one shared instance and relays its events to the home
 * page as script-call strings through PlusUtil.callbackHome. The static show method turns press
 * and release events into open, record, pause and close actions, using timestamps kept on the
 * instance. The static update method passes recognition results to onUpdate, which shows the
 * status text, the quoted utterance and the reply. Tapping the utterance takes the overlay out of
 * the window and opens an in-activity editor; confirming sends the edited text and puts the
 * overlay back. remove tears everything down, clears the shared instance and reports how it
 * closed.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.OnShowEvent;
import com.elleno.view.WebCoreView;

import java.lang.reflect.Field;

public class VoiceAssitant implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, OnShowEvent {
    private static final String TAG = "VoiceAssitant";
    /**
     * The single live assistant; show creates it and remove sets it back to null, so the static
     * entry points do nothing while it is null.
     */
    private static VoiceAssitant INSTANCE;
    private ViewGroup rootView;
    private ImageView ivStatus;
    private TextView tvStatus;
    private TextView tvTalk;
    private TextView tvReply;
    private EditText etTalk;
    private TextView tvOkay;
    private WebCoreView web;
    /**
     * Activity that opened the assistant; remove finishes it and the activities below it, apart
     * from the one at index 0.
     */
    private CoreActivity main;

    /**
     * Time the overlay was created; show uses it like downMillis when timing a press that comes
     * just after opening.
     */
    private long startMillis;
    /**
     * Time of the current recording press, or 0 when none is active; a release with 0 here is
     * ignored.
     */
    private long downMillis;
    /**
     * Length of the last status text; while it is above 0, a long release pauses recognition
     * instead of closing.
     */
    private int talkStatus;
    /**
     * Press state: 0 is plain, 1 means a press came within 250 ms and its next release must be
     * swallowed, 2 means further presses are ignored.
     */
    private int longDown;

    /**
     * Rotates the status icon about its centre for 5 s per turn, reversing forever; for a diameter
     * of 120 the pivot is (60, 60). The start is 100 ms after the current animation time.
     */
    private Animation createAnim(int diameter) {
        Animation anim = new RotateAnimation(0,360,diameter/2,diameter/2);
        anim.setDuration(5000);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setStartTime(AnimationUtils.currentAnimationTimeMillis()+100);
        return anim;
    }
    /**
     * Builds a bottom row with the spinning icon and the status text. Above it sits a scrollable
     * panel for the utterance and reply, hidden until a talk arrives. A long press on the root
     * closes the assistant.
     */
    private void initView() {
        Context ctx = rootView.getContext();
        FrameLayout buttons = new FrameLayout(ctx);
        ImageView ivStatus = new ImageView(ctx);
        ivStatus.setImageResource(R.drawable.voice_status);
        int diameter = AppUtil.getResDimensionPixelSize(ctx,R.dimen.plus_bar_height);
        Animation anim = createAnim(diameter);
        ivStatus.setAnimation(anim);
        FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(diameter,diameter);
        buttons.addView(ivStatus,lpIcon);
        TextView textStatus = new TextView(ctx);
        int textSize = AppUtil.getResDimensionPixelSize(ctx, R.dimen.voice_text_size);
        textStatus.setTextColor(Color.WHITE);
        textStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        textStatus.setSingleLine(true);
        textStatus.setEllipsize(TextUtils.TruncateAt.END);
        textStatus.setText("点击打开语音助手");
        FrameLayout.LayoutParams lpTxt = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text starts half a text height past the icon: with diameter 120 and text size 40 the
        // margin is 140.
        lpTxt.leftMargin = diameter + (textSize / 2);
        lpTxt.gravity = Gravity.CENTER_VERTICAL;
        buttons.addView(textStatus,lpTxt);

        ivStatus.setOnClickListener(this);
        this.ivStatus = ivStatus;
        this.tvStatus = textStatus;

        int margin = AppUtil.getResDimensionPixelSize(ctx, R.dimen.voice_margin);
        int bottom = AppUtil.getResDimensionPixelSize(ctx, R.dimen.voice_bottom);
        FrameLayout.LayoutParams lpBtn = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,diameter);
        lpBtn.leftMargin = margin;
        lpBtn.rightMargin = margin;
        lpBtn.bottomMargin = bottom;
        lpBtn.gravity = Gravity.LEFT | Gravity.BOTTOM;
        rootView.addView(buttons,lpBtn);
        // addTalk
        LinearLayout viewTalk = new LinearLayout(ctx);
        viewTalk.setOrientation(LinearLayout.VERTICAL);
        // Stays hidden until onUpdate receives a non-empty talk.
        viewTalk.setVisibility(View.GONE);
        TextView tvTalk = new TextView(ctx);
        tvTalk.setTextColor(Color.LTGRAY);
        tvTalk.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        tvTalk.setSingleLine(true);
        tvTalk.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lpTalk = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        viewTalk.addView(tvTalk,lpTalk);
        tvTalk.setOnClickListener(this);
        this.tvTalk = tvTalk;

        TextView tvReply = new TextView(ctx);
        tvReply.setTextColor(Color.WHITE);
        tvReply.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        LinearLayout.LayoutParams lpReply = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpReply.topMargin = textSize / 2;
        viewTalk.addView(tvReply,lpReply);
        this.tvReply = tvReply;

        CustomScrollView scrollView = new CustomScrollView(ctx);
        FrameLayout.LayoutParams lpTalk2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        scrollView.addView(viewTalk,lpTalk2);
        FrameLayout.LayoutParams lpTalk3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        lpTalk3.leftMargin = margin + diameter / 2;
        lpTalk3.rightMargin = margin;
        // Keeps the talk panel clear of the status row: the bottom margin is the row's own offset,
        // plus its height, plus one text height of gap.
        lpTalk3.bottomMargin = bottom + diameter + textSize;
        lpTalk3.gravity = Gravity.LEFT | Gravity.BOTTOM;
        rootView.addView(scrollView,lpTalk3);

        rootView.setOnLongClickListener(this);
        int backColor = AppUtil.getResColor(ctx, R.color.voice_panel_bg);
        rootView.setBackgroundColor(backColor);
    }
    /**
     * Puts the overlay back into the window with the layout params that hideVoice stored in the
     * view tag. The icon animation is restarted because hideVoice cleared it.
     */
    private void showVoice() {
        try {
            Context ctx = rootView.getContext();
            WindowManager win = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) rootView.getTag();
            win.addView(rootView,lp);
            // Clears the tag so stale params are not reused; the next hideVoice stores fresh ones.
            rootView.setTag(null);

            int diameter = AppUtil.getResDimensionPixelSize(rootView.getContext(),R.dimen.plus_bar_height);
            Animation anim = createAnim(diameter);
            ivStatus.setAnimation(anim);
        } catch (Exception e) {
            Logger.t(TAG, "show voice error", e);
        }
    }
    /**
     * Takes the overlay out of the window without ending the session. Its current layout params
     * are kept in the tag so showVoice can restore the same placement.
     */
    private void hideVoice() {
        try {
            ivStatus.clearAnimation();
            rootView.setTag(rootView.getLayoutParams());
            Context ctx = rootView.getContext();
            WindowManager win = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            win.removeView(rootView);
        } catch (Exception e) {
            Logger.t(TAG, "hide voice error", e);
        }
    }
    /**
     * Builds a full-screen editor layer inside the activity. The editor is a text field with a
     * confirm button at its right, centred vertically in baseLayout. The field starts with the
     * utterance passed in.
     */
    private void showEditor(String str) {
        CoreActivity ctx = CoreActivity.getActivity(-1);
        int diameter = AppUtil.getResDimensionPixelSize(ctx,R.dimen.plus_bar_height);
        int size = AppUtil.getResDimensionPixelSize(ctx, R.dimen.voice_text_size);
        int margin = AppUtil.getResDimensionPixelSize(ctx, R.dimen.voice_margin);

        FrameLayout panel = new FrameLayout(ctx);
        EditText etTalk = new EditText(ctx);
        etTalk.setTextColor(Color.LTGRAY);
        etTalk.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
        etTalk.setText(str);
        etTalk.setInputType(InputType.TYPE_CLASS_TEXT);
        etTalk.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etTalk.setBackgroundResource(R.drawable.voice_input_bg);
        etTalk.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams lpIcon = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,diameter);
        // Leaves room at the right for the confirm button, which is two diameters wide, plus the
        // outer margin.
        lpIcon.rightMargin = diameter*2 + margin;
        panel.addView(etTalk,lpIcon);
        this.etTalk = etTalk;

        TextView tvOkay = new TextView(ctx);
        tvOkay.setTextColor(Color.WHITE);
        int textSize = AppUtil.getResDimensionPixelSize(ctx, R.dimen.voice_button_text_size);
        tvOkay.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        tvOkay.setText("确定");
        tvOkay.setBackgroundResource(R.drawable.voice_okay_bg);
        tvOkay.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lpTxt = new FrameLayout.LayoutParams(diameter*2, diameter);
        lpTxt.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        panel.addView(tvOkay,lpTxt);
        tvOkay.setOnClickListener(this);
        this.tvOkay = tvOkay;

        AuxiLayout root = new AuxiLayout(ctx);
        FrameLayout.LayoutParams lpEdit = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,diameter);
        lpEdit.leftMargin = margin;
        lpEdit.rightMargin = margin;
        // Centres the row vertically: half the layout height minus half the row height.
        lpEdit.topMargin = ctx.baseLayout.getHeight() / 2 - diameter / 2;
        lpEdit.gravity = Gravity.LEFT | Gravity.TOP;
        root.addView(panel,lpEdit);
        root.setBackgroundColor(AppUtil.getResColor(ctx,R.color.voice_panel_bg));
        // onTouch always returns true, so touches on the dimmed background do not reach the
        // activity below.
        root.setOnTouchListener(this);
        root.setAgency(this);
        FrameLayout.LayoutParams lpRoot = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        ctx.baseLayout.addTopView(root,lpRoot);
    }
    /**
     * Hides the soft keyboard, then removes the editor layer. tvOkay's parent is the row and its
     * grandparent is the layer added in showEditor. The two fields are cleared so onShow treats
     * the next show as the overlay again.
     */
    private void hideEditor() {
        InputMethodManager imm = (InputMethodManager) etTalk.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etTalk.getWindowToken(), 0);

        CoreActivity ctx = CoreActivity.getActivity(-1);
        ctx.baseLayout.removeTopView((View) tvOkay.getParent().getParent());
        etTalk = null;
        tvOkay = null;
    }
    public VoiceAssitant(ViewGroup rootView) {
        this.rootView = rootView;
        this.initView();
    }
    private void callback(String s) {
        PlusUtil.callbackHome(s);
    }
    /**
     * Ends the session; status 2 means a long-press close, values of 100 or more are passed
     * through, and anything else is reported as 0.
     */
    private void remove(int status) {
        // Cleared first, so static calls made during teardown find no instance.
        INSTANCE = null;
        try {
            ivStatus.clearAnimation();
            Context ctx = rootView.getContext();
            WindowManager win = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            win.removeView(rootView);
        } catch (Exception e) {
            Logger.t(TAG, "remove voice error", e);
        }
        if (web != null) {
            // The web view paused in show is resumed on its own post queue, then dropped.
            web.post(new Runnable() {
                @Override
                public void run() {
                    web.onResume();
                    web = null;
                }
            });
        }
        // A long-press close only notifies the page and leaves the activity stack alone.
        if (status == 2) { //long down
            this.callback("_ot_recognize_voice_close(2)");
            return;
        }
        if (CoreActivity.CORE_LIST == null) return;
        boolean finish = false;
        // Walks the stack from the top down to index 1. Once main is met, it and every activity
        // below it are finished; those above main and the one at index 0 stay.
        for (int i = CoreActivity.CORE_LIST.size(); i > 1; i--) {
            CoreActivity act = CoreActivity.getActivity(i - 1);
            if (!finish) finish = main == act;
            if (finish) act.finish();
        }
        this.main = null;
        CoreActivity act = CoreActivity.getActivity(0);
        if (act == null) return;
        // Closes with status 100 or more are reported to the page as they are, with no key events.
        if (status >= 100) {
            callback(String.format("_ot_recognize_voice_close(%d)", status));
            return;
        }
        callback("_ot_recognize_voice_close(0)");
        long time = SystemClock.uptimeMillis();
        // Sends a matching F1 down and up pair to the bottom activity, stamped with the same
        // uptime as a soft-keyboard event.
        act.dispatchKeyEvent(new KeyEvent(time,time, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_F1,0,0,-1,0,KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        act.dispatchKeyEvent(new KeyEvent(time,time, KeyEvent.ACTION_UP,KeyEvent.KEYCODE_F1,0,0,-1,0,KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }
    //region - callback -
    public void onUpdate(JsonModal obj) {
        // Any non-zero status ends the session through remove, using that status.
        int status = obj.optInt("status");
        if (status != 0) {
            this.remove(status);
            return;
        }
        String text = obj.optString("text");
        if (text != null) {
            tvStatus.setText(text);
            // Any non-empty text counts as active speech. Empty text resets the press state, so
            // the next press starts a new recording.
            this.talkStatus = text.length();
            if (this.talkStatus == 0) {
                this.downMillis = 0;
                this.longDown = 0;
            }
        }
        String talk = obj.optString("talk");
        if (talk != null) {
            if (talk.length() == 0) {
                ((View) tvTalk.getParent()).setVisibility(View.GONE);
            } else {
                // The quotes added here are stripped again in onClick before the text goes to the
                // editor.
                tvTalk.setText("\"" + talk + "\"");
                String reply = obj.optString("reply");
                if (reply != null) {
                    tvReply.setText(reply);
                }
                ((View) tvTalk.getParent()).setVisibility(View.VISIBLE);
                // A finished talk clears the status and press state, then scrolls the panel toward
                // the new reply.
                tvStatus.setText("");
                this.talkStatus = 0;
                this.downMillis = 0;
                this.longDown = 0;
                View v = (View) tvTalk.getParent();
                if (v.getParent() instanceof CustomScrollView) {
                    ((CustomScrollView) v.getParent()).autoScroll();
                }
            }
        }
    }
    // click: talk ; okay ; bgView
    @Override
    public void onClick(View v) {
        // Tapping the utterance swaps the overlay for the editor, passing the text without the
        // quotes that onUpdate added.
        if (v == tvTalk) {
            this.hideVoice();
            String str = tvTalk.getText().toString();
            this.showEditor(str.substring(1,str.length()-1));
            return;
        }
        if (v == tvOkay) {
            // The edited text is encoded through JsonModal. The first and last characters of the
            // result are dropped, and the rest becomes the call argument.
            String text = etTalk.getText().toString();
            JsonModal obj = new JsonModal(true);
            obj.put(text);
            String field = obj.toString();
            callback( String.format("_ot_recognize_voice_input(%s)", field.substring(1,field.length()-1)) );
            this.hideEditor();
            this.showVoice();
            return;
        }
        // Any other click, which means the status icon, closes normally.
        this.remove(0);
    }
    @Override
    public boolean onLongClick(View v) { //rootView
        this.remove(2);
        return true;
    }
    @Override
    public void onShow(View view) {
        // No editor open means the overlay itself was shown, so recognition can start. Otherwise
        // the cursor goes to the end and the keyboard is forced open.
        if (this.etTalk == null) {
            callback("_ot_recognize_voice_start()");
            return;
        }
        int len = etTalk.length();
        etTalk.setSelection(len);
        etTalk.requestFocus();
        InputMethodManager imm = (InputMethodManager) etTalk.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etTalk,InputMethodManager.SHOW_FORCED);
    }
    //endregion
    //region - static -
    public static void show(CoreActivity main, boolean down, boolean hasCall) {
        if (main.isFinishing()) return;
        if (RtcUtil.isTalking()) {
            CommonUtil.toast("当前通话中，无法使用语音助手");
            return;
        }
        if (down) {
            if (INSTANCE != null) {
                // While longDown is 1 or 2, further presses are ignored until a release or an
                // empty status resets it.
                if (INSTANCE.longDown > 0) return;
                if (hasCall) {
                    long now = System.currentTimeMillis();
                    // Times the press from the latest recording start or, if none, from creation.
                    // For example, a press 100 ms after opening gives longDown 1, and one 300 ms
                    // after gives 2.
                    long have = Math.max(INSTANCE.downMillis, INSTANCE.startMillis);
                    INSTANCE.longDown = now - have < 250 ? 1 : 2;
                } else INSTANCE.longDown = 0;
                // A recording is already running, so a repeated press does not restart it.
                if (INSTANCE.downMillis > 0) return;
                INSTANCE.downMillis = System.currentTimeMillis();
                INSTANCE.callback("_ot_recognize_voice_record()");
                return;
            }
            // Without overlay permission nothing opens; the permission prompt appears only when
            // hasCall is false.
            if  ( !AssistUtil.checkOverlay(main) ) {
                if (!hasCall) PlusUtil.alertOverlay(main);
                return;
            }
            int w = ViewGroup.LayoutParams.MATCH_PARENT;
            int h = ViewGroup.LayoutParams.MATCH_PARENT;
            WindowManager.LayoutParams lp = AssistUtil.newOverlay(w,h, 0, 0);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            Context ctx = main.getApplicationContext();
            AuxiLayout root = new AuxiLayout(ctx);
            try {
                WindowManager win = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                // The overlay is added through the application context. INSTANCE is set only if
                // adding to the window succeeds, which the null check below relies on.
                win.addView(root, lp);
                VoiceAssitant assitant = new VoiceAssitant(root);
                assitant.startMillis = System.currentTimeMillis();
                root.setAgency(assitant);
                INSTANCE = assitant;
            } catch (Exception e) {
                Logger.t(TAG, "shrink voice error", e);
            }
            if (INSTANCE == null) return;
            INSTANCE.main = main;
            // The first web port is paused while the assistant is open, and remove resumes it.
            // Without one, the base layout is told to come to the front instead.
            INSTANCE.web = main.baseLayout.getWebPort(0);
            if (INSTANCE.web != null) {
                INSTANCE.web.post(new Runnable() {
                    @Override
                    public void run() { INSTANCE.web.onPause(); }
                });
            } else main.baseLayout.postToFront(null, "voiceAssistant");
            return;
        }
        if (INSTANCE == null) return;
        // A release with no recording press, such as the one ending the opening press, does
        // nothing.
        if (INSTANCE.downMillis == 0) return;
        // The release after a quick press is swallowed once, and longDown becomes 2. Without this
        // the recording would end at once.
        if (INSTANCE.longDown == 1) {
            INSTANCE.longDown++;
            return;
        }

        long now = System.currentTimeMillis();
        long ms = now - INSTANCE.downMillis;
        INSTANCE.downMillis = 0;
        INSTANCE.longDown = 0;
        // A hold of 500 ms or more pauses recognition if text is showing, otherwise it closes as a
        // long press. A shorter hold closes normally.
        if (ms >= 500) {//long down
            if (INSTANCE.talkStatus > 0) {
                INSTANCE.callback("_ot_recognize_voice_pause()");
                return;
            }
            INSTANCE.remove(2);
            return;
        }

        INSTANCE.remove(0);
    }
    public static void update(JsonModal obj) {
        // The update is delivered by calling onUpdate reflectively through TaskDispatcher, so the
        // method name must stay as it is.
        if (INSTANCE != null) TaskDispatcher.postReflex(INSTANCE,"onUpdate",new Class<?>[]{JsonModal.class}, new Object[]{obj});
    }
    public static void close(int status) {
        if (INSTANCE != null) INSTANCE.remove(status);
    }
    //onTouch
    @Override
    public boolean onTouch(View view, MotionEvent e) {
        return true;
    }
    //endregion

    //region - 自定义子类ScrollView -
    class CustomScrollView extends NestedScrollView {
        private Runnable mRemoveTask;
        /**
         * True while the view should follow new content; a drag turns it off, and releasing at the
         * bottom turns it back on.
         */
        private boolean isAutoScroll;
        public CustomScrollView(Context context) {
            this(context, null);
        }
        public CustomScrollView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }
        public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
        /**
         * A child not yet measured turns auto-scroll on. Once the content is at least as tall as
         * the view, the bottom gravity is cleared so the content can scroll, and the jump to the
         * bottom is posted until after layout.
         */
        public void autoScroll() {
            View child = this.getChildAt(0);
            if (child == null) return;
            if (child.getMeasuredHeight() == 0) this.isAutoScroll = true;
            if (child.getMeasuredHeight() >= getMeasuredHeight()) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                if (lp.gravity != 0) {
                    lp.gravity = 0;
                    child.setLayoutParams(lp);
                }
                if (isAutoScroll) post(new Runnable() {
                    @Override
                    public void run() { fullScroll(FOCUS_DOWN); }
                });
            }
        }

        /** 是否正在拖动 */
        private boolean isDragging() {
            try {
                Class<?> clazz = CustomScrollView.this.getClass().getSuperclass();
                Field field = clazz.getDeclaredField("mIsBeingDragged");
                field.setAccessible(true);
                return field.getBoolean(this);
            } catch (Exception ignored) {
            }
            return false;
        }
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (mRemoveTask == null) {
                    mRemoveTask = new Runnable() {
                        @Override
                        public void run() {
                            if (!isDragging()) remove(2);
                            mRemoveTask = null;
                        }
                    };
                }
                // A press starts a 500 ms timer; if no drag has begun by then, the outer remove(2)
                // closes the assistant. The same task is reused while it is pending.
                TaskDispatcher.post(mRemoveTask, 500);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (isAutoScroll && isDragging()) isAutoScroll = false;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Any release cancels the pending close.
                if (mRemoveTask != null) {
                    TaskDispatcher.removeCallbacks(mRemoveTask);
                    mRemoveTask = null;
                }
                if (!isAutoScroll) {
                    View child = getChildAt(0);
                    // Auto-scroll comes back only if the release leaves the view scrolled exactly
                    // to the bottom. For example, with a child of 900 and a view of 600, that
                    // means a scrollY of 300.
                    if (child != null) isAutoScroll = getScrollY() == child.getMeasuredHeight() - getMeasuredHeight();
                }
            }
            return super.onTouchEvent(ev);
        }
    }
    //endregion
}
