/*
 * Shows a floating volume control in a system overlay window at the right edge of the screen: a
 * tab with a volume icon that expands into a vertical slider. One instance is kept in INSTANCE;
 * show creates the overlay once and later calls only make it visible again, while hide and update
 * act on that instance. Dragging the slider changes the bar and icon live, and on release the
 * percentage is turned into media, call and Bluetooth call volume steps, followed by a tick from a
 * shared SoundPool. Each interaction stamps mills, which a self-rescheduling task reads to
 * collapse the slider after three idle seconds.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.elleno.app.CoreActivity;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.WebCoreMock;
import com.zhihu.matisse.R;

public class VolumeAssistant implements View.OnTouchListener {
    private static final String TAG = "VolumeAssistant";
    /**
     * Overlay root added to the window manager; toggleView rewrites its window layout params, and
     * its own click toggles the slider.
     */
    private AuxiLayout auxi;
    private WindowManager mWindowManager;
    private ImageView iv;
    private VSeekBar seekBar;
    private AudioUtil mAudio;

    public VolumeAssistant(AuxiLayout rootView, WindowManager wm) {
        this.auxi = rootView;
        this.mWindowManager = wm;

        // Created before initView, which reads the current media volume to place the slider.
        this.mAudio = new AudioUtil(rootView.getContext());

        initView(rootView);
    }

    /**
     * Set once show has added the overlay and never cleared in this class, so later show calls
     * reuse it.
     */
    private static VolumeAssistant INSTANCE = null;

    /**
     * Does nothing without overlay permission. If an instance exists it only makes the root
     * visible again, so this method adds at most one overlay. Otherwise it builds a wrap-content
     * window pinned to the right middle, using the application context rather than the activity.
     */
    public static void show(CoreActivity main) {
        if (!AssistUtil.checkOverlay(main)) {
            Logger.t(TAG, "overlay permission is denied");
            return;
        }
        if (INSTANCE != null) {
            AuxiLayout auxi = INSTANCE.auxi;
            if (auxi != null) {
                if (auxi.getVisibility() != View.VISIBLE) {
                    INSTANCE.auxi.setVisibility(View.VISIBLE);
                }
            }
            Logger.t(TAG, "volume assistant is existed");
            return;
        }
        WindowManager.LayoutParams params = AssistUtil.newOverlay(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, 0);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        Context context = main.getApplicationContext();
        AuxiLayout rootView = new AuxiLayout(context);
        // Taps on the root outside the panel toggle the slider; when expanded the root fills the
        // screen, so tapping anywhere else collapses it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleView();
            }
        });

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(rootView, params);

        VolumeAssistant ass = new VolumeAssistant(rootView, wm);
        INSTANCE = ass;

        // Loads the tick once; later show calls return early and never reach this.
        initSound();
    }

    /**
     * Only hides the view; the window stays attached and INSTANCE is kept, so the next show makes
     * it visible again.
     */
    public static void hide() {
        if (INSTANCE != null) {
            AuxiLayout auxi = INSTANCE.auxi;
            if (auxi != null) {
                auxi.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resyncs slider and icon with the current media volume, e.g. volume 7 of max 15 gives 700 /
     * 15 = 46 percent and the mid icon. Does nothing before show has created the overlay.
     */
    public static void update() {
        if (INSTANCE != null) {
            INSTANCE.seekBar.setProgress(getPresent(INSTANCE.mAudio.getMediaVolume(), INSTANCE.mAudio.getMaxMediaVolume()));
            INSTANCE.iv.setImageResource(getVolumeResId(INSTANCE.seekBar.getProgress()));
        }
    }

    /**
     * Switches between the collapsed tab and the expanded slider. Expanding makes the window fill
     * the screen from the top left and pulls the panel fully into view; collapsing returns to a
     * wrap-content window at the right middle with the panel pushed 16 scaled units past the edge.
     * Relies on INSTANCE having been set by show.
     */
    private static void toggleView() {
        VolumeAssistant ass = INSTANCE;
        View rootView = ass.auxi;
        VSeekBar sbar = ass.seekBar;
        WindowManager.LayoutParams lpp = (WindowManager.LayoutParams) rootView.getLayoutParams();
        LinearLayout ll = (LinearLayout) sbar.getParent();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ll.getLayoutParams();

        if (sbar.getVisibility() != View.VISIBLE) {
            sbar.setVisibility(View.VISIBLE);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);

            lp.rightMargin = WebCoreMock.getGlobalSize(4);
            lpp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lpp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lpp.gravity = Gravity.LEFT | Gravity.TOP;

            // Stamped before posting, so a check after 3000 ms with no touches sees the full idle
            // time.
            INSTANCE.mills = System.currentTimeMillis();
            // Created once and reused, so removeCallbacks on collapse targets the same object that
            // was posted.
            if (ass.mHideTask == null) {
                // collapses the bar after 3 seconds without interaction
                ass.mHideTask = new Runnable() {
                    @Override
                    public void run() {
                        // Stops without acting if the slider was already collapsed another way.
                        if (INSTANCE.seekBar.getVisibility() == View.VISIBLE) {
                            // Example: expanded at t, touched at t+2000; the run at t+3000 sees
                            // 1000 ms elapsed and reposts itself for the remaining 2000 ms.
                            long elapsed = System.currentTimeMillis() - INSTANCE.mills;
                            if (elapsed >= 3000) {
                                toggleView();
                            } else {
                                TaskDispatcher.post(this, 3000 - elapsed);
                            }
                        }
                    }
                };
            }
            TaskDispatcher.post(INSTANCE.mHideTask, 3000);
        } else {
            sbar.setVisibility(View.GONE);
            ll.setGravity(Gravity.NO_GRAVITY);

            lp.rightMargin = -WebCoreMock.getGlobalSize(16);
            lpp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lpp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lpp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

            // Drops any pending idle check while collapsed.
            TaskDispatcher.removeCallbacks(INSTANCE.mHideTask);
        }

        // The window only changes size and gravity once the new params go through the window
        // manager.
        INSTANCE.mWindowManager.updateViewLayout(rootView, lpp);
        ll.setLayoutParams(lp);
    }

    /**
     * Shared across the process: one stream of the music type, with sSoundId -1 meaning nothing is
     * loaded.
     */
    private static SoundPool sSoundPool;
    private static int sSoundId = -1;

    /**
     * Creates the pool only once; repeated calls keep the first load.
     */
    public static void initSound() {
        if (sSoundPool == null) {
            sSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            sSoundId = loadSound(com.elleno.onetalk.app.R.raw.volume_tick, 1);
        }
    }

    /**
     * Returns the sample id from SoundPool.load, or -1 before initSound has created the pool.
     */
    public static int loadSound(int resId, int priority) {
        if (sSoundPool != null) {
            Context context = CoreActivity.getActivity(0);
            return sSoundPool.load(context, resId, 1);
        }
        return -1;
    }

    public static void play() {
        if (sSoundId != -1) {
            play(sSoundId);
        }
    }

    public static void play(int soundId) {
        if (sSoundPool != null && soundId != -1) {
            // Full left and right volume, priority 0, no loop, normal rate.
            sSoundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Builds the panel: a vertical, rounded, translucent LinearLayout with the slider above the
     * icon, attached to the root 36 scaled units wide at the right middle. The slider starts
     * hidden, so the first state is the collapsed tab.
     */
    private void initView(ViewGroup rootView) {
        Context context = rootView.getContext();

        int gapp = WebCoreMock.getGlobalSize(36);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        int padding = WebCoreMock.getGlobalSize(12);
        ll.setPadding(0, padding, 0, padding);
        // Clickable and touch-listened, so taps on the panel are consumed here and do not reach
        // the root's toggle click.
        ll.setClickable(true);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(0x0C43C8FF);
        drawable.setCornerRadius(WebCoreMock.getGlobalSize(20));
        ll.setBackground(drawable);

        ll.setOnTouchListener(this);

        seekBar = new VSeekBar(context);
        seekBar.setVisibility(View.GONE);
        seekBar.setSplitTrack(false);
        Drawable pd = ContextCompat.getDrawable(context, com.elleno.onetalk.app.R.drawable.seek_progress);
        seekBar.setProgressDrawable(pd);
        Drawable td = ContextCompat.getDrawable(context, com.elleno.onetalk.app.R.drawable.seek_thumb);
        int color = ContextCompat.getColor(context, com.elleno.onetalk.app.R.color.plus_accent);
        // SRC_ATOP tints only the thumb's drawn pixels with the accent color, keeping its shape.
        td.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        seekBar.setThumb(td);
        seekBar.setThumbOffset(0);

        // The bar runs 0 to 100, so progress is a percentage of the maximum media volume.
        seekBar.setProgress(getPresent(mAudio.getMediaVolume(), mAudio.getMaxMediaVolume()));
        seekBar.setMax(100);
        seekBar.setMin(0);

        seekBar.setOnSeekBarChangeListener(new VSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VSeekBar seekBar, int progress) {
                // Runs for every tracked touch, so the icon follows the finger while the volumes
                // are written only on release.
                iv.setImageResource(getVolumeResId(seekBar.getProgress()));
                mills = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(VSeekBar seekBar) {
                // Starting a drag discards the level saved by the mute click, so a later click at
                // 0 restores nothing.
                if (iv.getTag() != null) {
                    iv.setTag(null);
                }
                mills = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(VSeekBar sclBar) {
                int progress = sclBar.getProgress();

                // Converts the percentage to whole steps, rounding up: max 15 at 50 percent gives
                // 750 / 100.0 = 7.5 and step 8, so any progress above 0 gives at least step 1.
                mAudio.setMediaVolume((int) Math.ceil((mAudio.getMaxMediaVolume()
                        * progress) / 100.0d));

                mAudio.setCallVolume((int) Math.ceil((mAudio.getMaxCallVolume() * progress)
                        / 100.0d));

                mAudio.setBleCallVolume((int) Math.ceil((progress * mAudio
                        .getMaxBleCallVolume()) / 100.0d));

                // No tick while RtcUtil reports a call in progress.
                if (!(RtcUtil.isTalking())) {
                    playSoundEffect();
                }

                mills = System.currentTimeMillis();
            }
        });

        // Laid out 12 wide and 170 tall; VSeekBar swaps these when measuring, so the platform bar
        // runs along the 170 length.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WebCoreMock.getGlobalSize(12),
                WebCoreMock.getGlobalSize(170));
        lp.bottomMargin = padding;
        ll.addView(seekBar, lp);

        iv = new ImageView(context);
        iv.setImageResource(getVolumeResId(seekBar.getProgress()));
        int tint = 0xFF546678;
        iv.setColorFilter(tint);
        // While collapsed the icon expands the slider. While expanded it toggles mute: a nonzero
        // level is stored in the icon's tag and the bar drops to 0; at 0 a stored level is
        // restored and the tick plays. Example: at 40 a click stores 40 and shows mute, a second
        // click brings back 40.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (seekBar.getVisibility() != View.VISIBLE) {
                    toggleView();
                    return;
                } else {
                    int i = seekBar.getProgress();
                    if (i > 0) {
                        iv.setTag(Integer.valueOf(i));
                        seekBar.setProgress(0);
                        iv.setImageResource(getVolumeResId(seekBar.getProgress()));
                    } else {
                        if (iv.getTag() != null) {
                            // The tag only ever holds the Integer set above, read back through its
                            // string form.
                            i = Integer.parseInt(String.valueOf(iv.getTag()));
                            seekBar.setProgress(i);
                            iv.setImageResource(getVolumeResId(seekBar.getProgress()));
                            playSoundEffect();
                        }
                    }
                }
                mills = System.currentTimeMillis();
            }
        });
        int size = WebCoreMock.getGlobalSize(20);
        lp = new LinearLayout.LayoutParams(size, size);
        ll.addView(iv, lp);

        FrameLayout.LayoutParams fpp = new FrameLayout.LayoutParams(gapp,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        fpp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // The negative margin pushes part of the 36-wide panel past the right edge, leaving a tab
        // visible; toggleView switches it between -16 and 4.
        fpp.rightMargin = -WebCoreMock.getGlobalSize(16);

        rootView.addView(ll, fpp);
    }

    /**
     * Truncating integer percentage, e.g. 1 of 15 gives 6.
     */
    private static int getPresent(int cur, int total) {
        return ((cur * 100) / total);
    }

    /**
     * Time of the last interaction, read by the hide task to measure idle time.
     */
    private long mills;
    private Runnable mHideTask;

    private void playSoundEffect() {
        play();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.seekBar != null && this.seekBar.getVisibility() == View.VISIBLE) {
            this.mills = System.currentTimeMillis();
            this.seekBar.onTouchEvent(event);
        }
        return true;
    }

    private static int getVolumeResId(int present) {
        // 0 is mute, 1 to 33 low, 34 to 66 mid, 67 and up high.
        if (present == 0) {
            return com.elleno.onetalk.app.R.drawable.volume_mute;
        }

        if (present < 34) {
            return com.elleno.onetalk.app.R.drawable.volume_low;
        }

        if (present < 67) {
            return com.elleno.onetalk.app.R.drawable.volume_mid;
        }

        return com.elleno.onetalk.app.R.drawable.volume_high;
    }

    /**
     * A seekbar that acts in vertical rather than in horizontal. The progress
     * increases as it moves up
     */
    static class VSeekBar extends SeekBar {
        /**
         * Own listener type, separate from the platform one, whose callbacks receive the VSeekBar.
         */
        private OnSeekBarChangeListener mOnSeekBarChangeListener;
        //whether top to bottom model(if true top to bottom else bottom to top)
        private boolean isTopToBottom = false;

        public VSeekBar(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public VSeekBar(Context context) {
            this(context, null);
        }

        public VSeekBar(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
            mOnSeekBarChangeListener = l;
        }

        void onStartTrackingTouch() {
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStartTrackingTouch(this);
            }
        }

        void onStopTrackingTouch() {
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onStopTrackingTouch(this);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(h, w, oldh, oldw);
        }

        @Override
        public synchronized void setProgress(int progress) {
            // Repeats the swapped size pass after each change, so the superclass recomputes thumb
            // and track bounds for the upright view.
            super.setProgress(progress);
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }

        @Override
        protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures as a horizontal bar with swapped specs, then swaps the result, so the view
            // is tall while the superclass sees it as wide.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }

        @Override
        protected void onDraw(Canvas c) {
            // Rotating -90 degrees and shifting by the height puts the bar's start at the bottom,
            // so progress grows upward; top-to-bottom mode rotates the other way.
            if (isTopToBottom) {
                c.rotate(90);
                c.translate(0, -getWidth());
            } else {
                c.rotate(-90);
                c.translate(-getHeight(), 0);
            }

            super.onDraw(c);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) {
                return false;
            }
            // DOWN starts tracking, MOVE updates and keeps the parent from taking the drag, UP
            // applies the final position then ends tracking; CANCEL ends tracking without a final
            // position but still writes the volumes through onStopTrackingTouch.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    trackTouchEvent(event);
                    attemptClaimDrag();
                    break;

                case MotionEvent.ACTION_UP:
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    onStopTrackingTouch();
                    break;
                default:
                    break;
            }
            return true;
        }

        private void trackTouchEvent(MotionEvent event) {
            // Maps Y inverted, since the top is the maximum: height 200, max 100 and y 50 give 100
            // - 25 = 75. Touches above or below the view are clamped to max or min.
            int i=getMax()-(int)(getMax()*event.getY()/getHeight());
            if (isTopToBottom) {
                i= (int)(getMax() * event.getY() / getHeight() );
            }
            if(i>getMax()) {
                i=getMax();
            } else  if(i<getMin()) {
                i=getMin();
            }
            setProgress(i);
            if(mOnSeekBarChangeListener!=null)
                mOnSeekBarChangeListener.onProgressChanged(this,i);
        }


        /**
         * Keeps ancestors from intercepting the rest of the gesture once the finger moves.
         */
        private void attemptClaimDrag() {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                KeyEvent newEvent;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_DPAD_DOWN);
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_DPAD_UP);
                        break;
                    default:
                        newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                                event.getKeyCode());
                        break;
                }
                KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
                state.isTracking(event);
                return newEvent.dispatch(this, state, event);
            } else {
                return false;
            }
        }

        /**
         * Changes both the canvas rotation and the mapping from Y to progress.
         */
        public void setTopToBottom(boolean isTopToBottom) {
            this.isTopToBottom = isTopToBottom;
        }

        public interface OnSeekBarChangeListener {
            public void onProgressChanged(VSeekBar sclBar, int progress);

            public void onStartTrackingTouch(VSeekBar sclBar);

            public void onStopTrackingTouch(VSeekBar sclBar);
        }
    }
}
