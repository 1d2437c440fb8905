/*
 * Shows incoming notification messages as a system overlay banner that slides down from the top of
 * the screen, and keeps them in a full-screen notification center that opens when the user pulls
 * down on a thin strip along the top edge. One shared instance, created on the first register or
 * message once overlay permission is granted, owns the window views, the list adapter and the
 * timing state. Each message from handleMessage goes to the banner, unless the center is open, and
 * to the adapter, which keeps one row per chat, newest first. Tapping the banner or a row reports
 * its id to the home page script, brings the main screen forward and drops the item. View work is
 * posted through TaskDispatcher, while the banner's hide timer sleeps in a pushed task.
 */
package com.elleno.onetalk.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.fix.SpacesItemDecoration;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.WebCoreMock;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as the click listener for the banner, close, collapse and clear views, the touch listener
 * for the top strip and the center, and the row click listener for the list.
 */
public class NotificationUtil implements View.OnClickListener, View.OnTouchListener, BaseQuickAdapter.OnItemClickListener {
    /**
     * The banner stays up at least this long after the latest notification arrives.
     */
    private final static long SHOW_MILLIS = 5000L;
    private static final String TAG = "NotificationUtil";
    /**
     * Created lazily by register or handleMessage and bound to the activity at index 0 at that
     * moment; later calls reuse it even if that activity changes.
     */
    private static NotificationUtil INSTANCE;
    private CoreActivity main;
    private View mNotificationBar;
    private AuxiLayout mNotificationWindow;
    private AuxiLayout mNotificationCenter;
    private NotificationAdapter mAdapter;
    private LinearLayout mClearLinear;
    private ImageView ivAvatar, ivClose, ivCollapse;
    private TextView tvTitle, tvContent;
    private WindowManager wm;
    /**
     * Arrival time of the latest banner; 0 means no hide task is running, so the next banner
     * starts one.
     */
    private long mReceiveMillis;
    /**
     * Raw screen y of the last ACTION_DOWN, the reference point for every drag distance in
     * onTouch.
     */
    private float mRy;
    /**
     * Set once a drag on the center passes 24 px, so that the finger lifting after a scroll does
     * not count as a tap that closes the center.
     */
    private boolean isMv;

    /**
     * Returns with only a warning log when overlay permission is missing, so no window is added
     * without it; otherwise makes sure the pull-down strip is attached.
     */
    public static void register() {
        CoreActivity coreActivity = CoreActivity.getActivity(0);
        if (!AssistUtil.checkOverlay(coreActivity)) {
            Logger.t(TAG, "overlay permission is denied", Logger.LEVEL_WARN);
            return;
        }
        if (INSTANCE == null) {
            INSTANCE = new NotificationUtil(coreActivity);
        }
        INSTANCE.loadNotificationBar();
    }

    /**
     * Empties the list and closes the center, then hides the strip with GONE; the strip stays
     * attached, so a later register only makes it visible again.
     */
    public static void unregister() {
        if (INSTANCE == null) {
            return;
        }
        INSTANCE.clearNotification(true);
        INSTANCE.hideNotificationBar();
    }

    /**
     * Removes the listed notifications whose "group" field equals this group; a null or empty
     * group clears the whole list without closing the center.
     */
    public static void clear(String group) {
        if (INSTANCE == null) {
            return;
        }
        INSTANCE.clearNotification(false, group);
    }

    /**
     * Null data is ignored, and without overlay permission the message is dropped after a warning,
     * before any instance or view is created.
     */
    public static void handleMessage(JsonModal data) {
        if (data == null) {
            return;
        }
        CoreActivity coreActivity = CoreActivity.getActivity(0);
        if (!AssistUtil.checkOverlay(coreActivity)) {
            Logger.t(TAG, "overlay permission is denied", Logger.LEVEL_WARN);
            return;
        }
        if (INSTANCE == null) {
            INSTANCE = new NotificationUtil(coreActivity);
        }
        INSTANCE.handleNotification(data);
    }

    /**
     * Only stores the activity and its WindowManager; views are built later and only on demand.
     */
    public NotificationUtil(CoreActivity coreActivity) {
        main = coreActivity;
        wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Runs as a posted task because it touches views and the WindowManager.
     */
    private void loadNotificationBar() {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // A strip built by an earlier call is reused and only made visible again, so
                // repeated register calls never add a second overlay window.
                if (mNotificationBar != null) {
                    if (mNotificationBar.getVisibility() != View.VISIBLE) {
                        mNotificationBar.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                mNotificationBar = new View(main);
                mNotificationBar.setOnTouchListener(NotificationUtil.this);
                // The strip is full width and only getGlobalSize(8) tall, so it catches a downward
                // drag from the top edge while leaving the rest of the screen free.
                WindowManager.LayoutParams layoutParams = createWindowParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, WebCoreMock.getGlobalSize(8), false
                );
                layoutParams.gravity = Gravity.TOP;
                wm.addView(mNotificationBar, layoutParams);
                // The center view is built once here and then added to and removed from the window
                // as it opens and closes.
                if (mNotificationCenter == null) {
                    mNotificationCenter = createNotificationCenterView();
                }
            }
        });
    }

    /**
     * Does nothing while the center is already attached, which stops repeated ACTION_MOVE events
     * from adding it twice.
     */
    private void showNotificationCenter() {
        if (main == null || main.isFinishing() || existNotificationCenter()) {
            return;
        }
        // The params kept from the previous showing are reused, so a center that was removed and
        // opened again keeps its size and flags.
        WindowManager.LayoutParams layout = getViewLayout(mNotificationCenter);
        if (layout == null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            layout = createWindowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        }
        // Placing it one screen height above the top, which FLAG_LAYOUT_NO_LIMITS allows, lets the
        // animation to y 0 slide it down into view.
        layout.y = -main.getScreenHeight();
        wm.addView(mNotificationCenter, layout);
        anim(mNotificationCenter, 0);
        // update takes a new clock reading before the rebind, so the relative times in each row
        // are measured from the moment the center opens.
        if (mAdapter != null) {
            mAdapter.update();
        }
    }

    /**
     * Builds the center content on a black background: a list 400 wide under a title and clear
     * button, with a collapse arrow near the bottom.
     */
    private AuxiLayout createNotificationCenterView() {
        AuxiLayout auxiLayout = new AuxiLayout(main);
        auxiLayout.setBackgroundColor(Color.BLACK);
        RecyclerView recyclerView = new RecyclerView(main);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutManager(new LinearLayoutManager(main));
        recyclerView.addItemDecoration(new SpacesItemDecoration(WebCoreMock.getGlobalSize(8)));
        mAdapter = new NotificationAdapter();
        View emptyView = WebCoreMock.trim(main, R.id.root_title_h1);
        TextView tvNotice = emptyView.findViewById(R.id.root_popup_h4_text2);
        tvNotice.setText("暂无通知消息");
        mAdapter.setEmptyView(emptyView);
        mAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(mAdapter);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                WebCoreMock.getGlobalSize(400), ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = WebCoreMock.getGlobalSize(84);
        layoutParams.bottomMargin = WebCoreMock.getGlobalSize(44);
        auxiLayout.addView(recyclerView, layoutParams);
        // Horizontal gap on each side of the centered list; the title and clear button use it so
        // they line up with the list's left and right edges, for example (1080 - 800) / 2 = 140 on
        // a 1080 px screen where the list is 800 px.
        int margin = (main.getScreenWidth() - layoutParams.width) / 2;
        TextView tvTitle = new TextView(main);
        tvTitle.setText("通知中心");
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tvTitle.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.leftMargin = margin;
        lp2.topMargin = WebCoreMock.getGlobalSize(40);
        auxiLayout.addView(tvTitle, lp2);
        mClearLinear = new LinearLayout(main);
        mClearLinear.setOrientation(LinearLayout.HORIZONTAL);
        mClearLinear.setGravity(Gravity.CENTER_VERTICAL);
        // INVISIBLE rather than GONE keeps its space in the layout; updateClearBtn and addData
        // show it once the list has items.
        mClearLinear.setVisibility(View.INVISIBLE);
        mClearLinear.setOnClickListener(this);
        ImageView ivClear = new ImageView(main);
        ivClear.setImageResource(R.drawable.notice_clear);
        int lineSize = WebCoreMock.getGlobalSize(20);
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(lineSize, lineSize);
        mClearLinear.addView(ivClear, llp2);
        TextView tvClear = new TextView(main);
        tvClear.setText("清除");
        tvClear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tvClear.setTextColor(Color.parseColor("#8A9CAF"));
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp3.leftMargin = WebCoreMock.getGlobalSize(4);
        mClearLinear.addView(tvClear, lp3);
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        lp4.rightMargin = margin;
        lp4.topMargin = WebCoreMock.getGlobalSize(40);
        auxiLayout.addView(mClearLinear, lp4);
        ivCollapse = new ImageView(main);
        ivCollapse.setImageResource(R.drawable.notice_collapse);
        FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(
                WebCoreMock.getGlobalSize(60), WebCoreMock.getGlobalSize(16));
        lp5.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp5.bottomMargin = WebCoreMock.getGlobalSize(16);
        auxiLayout.addView(ivCollapse, lp5);
        // Touches on the background drive the swipe-up and tap-to-close handling in onTouch.
        auxiLayout.setOnTouchListener(this);
        return auxiLayout;
    }

    /**
     * The center counts as shown only while it is attached to a window; removeView detaches it at
     * the end of the closing animation.
     */
    private boolean existNotificationCenter() {
        return mNotificationCenter != null && mNotificationCenter.getParent() != null;
    }

    /**
     * Slides the center up by a full screen height and removes it when the animation ends, then
     * shows the strip again so the next pull can be caught.
     */
    private void hideNotificationCenter() {
        if (!existNotificationCenter()) {
            return;
        }
        anim(mNotificationCenter, -main.getScreenHeight(), true);
        // The strip becoming visible again is also what stops onTouch from calling this method
        // again during the same upward swipe.
        mNotificationBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only if the strip exists and is visible; it is not removed from the window.
     */
    private void hideNotificationBar() {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (mNotificationBar != null && mNotificationBar.getVisibility() == View.VISIBLE) {
                    mNotificationBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The banner view is built once with the application context and reused for every later
     * notification.
     */
    private void handleNotification(final JsonModal data) {
        if (mNotificationWindow == null) {
            mNotificationWindow = createNotificationView(main.getApplicationContext());
        }
        // Checks whether the avatar file is already in the local cache before deciding when to
        // show the banner.
        TaskDispatcher.push(new Runnable() {
            public void run() {
                String icon = data.optString("icon");
                String fileName = CdnUploadTask.getCachePath(main, icon);
                File imageFile = new File(fileName);
                boolean exist = imageFile.exists();
                if (!existNotificationCenter()) {
                    // The banner is skipped while the center is open, since the message shows in
                    // the list; without a cached icon it is shown 100 ms later instead of at once.
                    createNotificationTask(data, exist ? 0 : 100);
                }
                // Starts a download of the missing icon; if the file is still absent when the
                // views bind, the default avatar drawable is used.
                if (!exist) {
                    CdnDownloadTask.downloadAbsolute(main, icon);
                }
            }
        });
        // Every message goes into the list, whether or not a banner is shown; the adapter exists
        // only after the strip has been loaded.
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (mAdapter != null) {
                    mAdapter.addData(data);
                }
            }
        });
    }

    /**
     * Builds the rounded banner: close button at the right, avatar centered vertically at the
     * left, title at the top and a single line of content at the bottom.
     */
    private AuxiLayout createNotificationView(Context context) {
        AuxiLayout auxiLayout = new AuxiLayout(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#3A5470"));
        drawable.setCornerRadius(WebCoreMock.getGlobalSize(6));
        auxiLayout.setBackground(drawable);
        int offset = WebCoreMock.getGlobalSize(12);
        ivClose = new ImageView(context);
        ivClose.setImageResource(R.drawable.notice_close);
        ivClose.setPadding(offset, offset, offset, offset);
        ivClose.setOnClickListener(this);
        int closeWidth = WebCoreMock.getGlobalSize(44);
        FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(closeWidth, closeWidth, Gravity.RIGHT);
        auxiLayout.addView(ivClose, closeLayout);
        ivAvatar = new ImageView(context);
        int avatarWidth = WebCoreMock.getGlobalSize(48);
        FrameLayout.LayoutParams avatarLayout = new FrameLayout.LayoutParams(avatarWidth, avatarWidth, Gravity.CENTER_VERTICAL);
        avatarLayout.leftMargin = offset;
        auxiLayout.addView(ivAvatar, avatarLayout);
        tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title starts after the avatar with a gap on both sides, so 12 + 48 + 12 in global
        // size units.
        titleLayout.leftMargin = offset + avatarLayout.width + offset;
        titleLayout.topMargin = offset;
        auxiLayout.addView(tvTitle, titleLayout);
        tvContent = new TextView(context);
        tvContent.setSingleLine(true);
        tvContent.setEllipsize(TextUtils.TruncateAt.END);
        tvContent.setTextColor(Color.WHITE);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        FrameLayout.LayoutParams conLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        conLayout.leftMargin = titleLayout.leftMargin;
        conLayout.bottomMargin = offset;
        // The right margin leaves room for the 44-wide close button, so long content is cut with
        // an ellipsis before it reaches the button.
        conLayout.rightMargin = offset + WebCoreMock.getGlobalSize(44);
        auxiLayout.addView(tvContent, conLayout);
        auxiLayout.setOnClickListener(this);
        return auxiLayout;
    }

    /**
     * Shows the banner after the given delay and manages a single timer that hides it once
     * SHOW_MILLIS have passed without a newer notification.
     */
    private void createNotificationTask(final JsonModal data, long delay) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                showNotification(data);
                // A hide task is started only when none is running; later banners only move
                // mReceiveMillis forward and the running task sleeps on.
                if (mReceiveMillis == 0) {
                    // Keeps the banner up until SHOW_MILLIS have passed since the latest notification
                    TaskDispatcher.push(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(SHOW_MILLIS);
                                long receiveMillis = System.currentTimeMillis();
                                long requiredTime = receiveMillis - mReceiveMillis;
                                // Worked case: a second notification at 3000 ms leaves
                                // requiredTime at 2000 when the first sleep ends at 5000 ms, so it
                                // sleeps 3000 more and hides at 8000 ms; the loop also ends at
                                // once if the banner was already closed.
                                while (INSTANCE.mNotificationWindow.getParent() != null && requiredTime < SHOW_MILLIS) {
                                    Thread.sleep(SHOW_MILLIS - requiredTime);
                                    receiveMillis = System.currentTimeMillis();
                                    requiredTime = receiveMillis - mReceiveMillis;
                                }
                            } catch (Exception e) {
                                Logger.t(TAG, "hide task error", e instanceof InterruptedException
                                        ? Logger.LEVEL_WARN : e);
                            } finally {
                                // Runs even after an interruption or other error, so the banner
                                // never stays on screen with no timer left to hide it.
                                if (INSTANCE.mNotificationWindow.getParent() != null) {
                                    INSTANCE.hideNotification();
                                }
                                // Back to 0 so the next banner starts a new hide task.
                                mReceiveMillis = 0L;
                            }
                        }
                    });
                }
                // Set after the check above, so the first banner of a run sees 0 and starts the
                // timer, and later ones only refresh the time.
                mReceiveMillis = System.currentTimeMillis();
            }
        }, delay);
    }

    /**
     * Requires a live activity and a built banner; the banner is placed one banner height above
     * the top each time and then slides to y 8.
     */
    private void showNotification(JsonModal data) {
        if (main == null || main.isFinishing() || mNotificationWindow == null) {
            return;
        }
        WindowManager.LayoutParams layout = getViewLayout(mNotificationWindow);
        if (layout == null) {
            layout = createWindowParams(WebCoreMock.getGlobalSize(400), WebCoreMock.getGlobalSize(72), true);
            layout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        }
        // Starting fully above the screen gives the slide-down effect both when the banner is
        // first added and when a shown banner is replaced by a new one.
        layout.y = -layout.height;
        // A banner already on screen is moved with updateViewLayout, because adding an attached
        // view to the WindowManager again would fail.
        if (mNotificationWindow.getParent() == null) {
            wm.addView(mNotificationWindow, layout);
        } else {
            wm.updateViewLayout(mNotificationWindow, layout);
        }
        // The tag holds the data now shown, which onClick and onItemClick read to find its id.
        mNotificationWindow.setTag(data);
        updateNotification(data);
        anim(mNotificationWindow, WebCoreMock.getGlobalSize(8));
    }

    /**
     * Fills the banner views from the message fields "icon", "title" and "content", using the
     * default avatar when the icon file is not cached.
     */
    private void updateNotification(JsonModal data) {
        Bitmap bitmap = getAvatar(data.optString("icon"));
        if (bitmap != null) {
            ivAvatar.setImageBitmap(bitmap);
        } else {
            ivAvatar.setImageResource(R.drawable.notice_avatar);
        }
        tvTitle.setText(data.optString("title"));
        tvContent.setText(data.optString("content"));
    }

    /**
     * Returns null when the cached file for this url does not exist, so callers fall back to the
     * default avatar.
     */
    private Bitmap getAvatar(String url) {
        String fileName = CdnUploadTask.getCachePath(main, url);
        File file = new File(fileName);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            return bitmapCorner(bitmap, WebCoreMock.getGlobalSize(4));
        }
        return null;
    }

    /**
     * Returns a copy of the bitmap with rounded corners of radius pixels and recycles the input,
     * so callers must not use the bitmap they passed in afterwards.
     */
    private Bitmap bitmapCorner(Bitmap bitmap, int pixels) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectf = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectf, pixels, pixels, paint);
        // With SRC_IN, the bitmap is kept only where the rounded rectangle was drawn, so the
        // corners outside it stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return output;
    }

    /**
     * The animated form: slide up and then remove.
     */
    private void hideNotification() {
        hideNotification(true);
    }

    /**
     * True slides the banner up by its own height and removes it at the end of the animation;
     * false removes it at once. Does nothing when the banner is not attached.
     */
    private void hideNotification(final boolean isNotice) {
        if (mNotificationWindow.getParent() == null) {
            return;
        }
        if (isNotice) {
            WindowManager.LayoutParams layout = getViewLayout(mNotificationWindow);
            if (layout == null) {
                return;
            }
            anim(mNotificationWindow, -layout.height, true);
        } else {
            removeView(mNotificationWindow);
        }
    }

    /**
     * Moves the view to ey and leaves it attached.
     */
    private void anim(View view, int ey) {
        anim(view, ey, false);
    }

    /**
     * Animates a window view's y to ey over 350 ms by changing its WindowManager params on each
     * frame, and removes the view at the end if isRemove is set.
     */
    private void anim(final View view, final int ey, final boolean isRemove) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (view == null || view.getParent() == null) {
                    return;
                }
                final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                valueAnimator.setDuration(350);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animator) {
                        if (view == null || view.getParent() == null) {
                            return;
                        }
                        WindowManager.LayoutParams layout = getViewLayout(view);
                        if (layout == null) {
                            return;
                        }
                        float per = animator.getAnimatedFraction();
                        // Each frame moves y toward ey by the elapsed fraction of the distance
                        // still left, for example from -72 toward 8 at fraction 0.5 gives -32; at
                        // fraction 1 y lands exactly on ey.
                        layout.y = (int) (layout.y + (ey - layout.y) * per);
                        wm.updateViewLayout(view, layout);
                        // Removal waits for the last frame, so the view is seen leaving the screen
                        // before it is detached.
                        if (per == 1 && isRemove) {
                            removeView(view);
                        }
                    }
                });
                valueAnimator.start();
            }
        });
    }

    /**
     * Posted, and skipped when the view is already detached, so a second removal of the same view
     * does nothing.
     */
    private void removeView(final View view) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (wm == null || view == null || view.getParent() == null) {
                    return;
                }
                wm.removeView(view);
            }
        });
    }

    /**
     * Builds overlay params through AssistUtil.newOverlay; noLimit adds FLAG_LAYOUT_NO_LIMITS so
     * the window can sit partly or fully outside the screen, which the slide animations need.
     */
    private WindowManager.LayoutParams createWindowParams(int width, int height, boolean noLimit) {
        WindowManager.LayoutParams lp = AssistUtil.newOverlay(width, height, 0, 0);
        if (noLimit) {
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        return lp;
    }

    /**
     * Non-null only for views already given params by addView, and the cast assumes those params
     * came from the WindowManager.
     */
    private WindowManager.LayoutParams getViewLayout(View view) {
        return view.getLayoutParams() != null ? (WindowManager.LayoutParams) view.getLayoutParams() : null;
    }

    /**
     * Handles a tap on the banner or on a list row for the notification with this id.
     */
    private void clickNotification(String id, boolean isNotice) {
        shrinkTalk();
        // Passes the id to the home page script as a quoted JavaScript string literal.
        PlusUtil.callbackHome("_ot_handleNotificationClick", toJsString(id));
        PlusUtil.frontMain();
        mAdapter.remove(id);
        updateClearBtn();
        // The banner is closed only when it shows the same notification that was tapped.
        if (isNotice) {
            hideNotification();
        }
        hideNotificationCenter();
    }

    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder("'");
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so those
                // are copied without an escape.
                if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.') {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Looks for the TalkActivity nearest the end of CORE_LIST and clicks its chat_call button if
     * that button is visible.
     */
    private void shrinkTalk() {
        int size = CoreActivity.CORE_LIST.size();
        if (size <= 0) {
            return;
        }
        // Stops before index 0, so the activity in the first slot is never checked.
        for (int i = size - 1; i > 0; i--) {
            CoreActivity activity = CoreActivity.getActivity(i);
            if (activity == null || !(activity instanceof TalkActivity)) {
                continue;
            }
            // The scan ends at the first TalkActivity it finds, even when that one cannot be used.
            if (activity.isFinishing() || activity.baseLayout == null) {
                return;
            }
            View behind = activity.baseLayout.getBehindPort();
            if (behind == null) {
                return;
            }
            View btn = behind.findViewById(R.id.chat_call);
            if (btn != null && btn.getVisibility() == View.VISIBLE) {
                btn.performClick();
            }
            return;
        }
    }

    /**
     * Shows the clear button only while the list has items; INVISIBLE keeps its place in the
     * header.
     */
    private void updateClearBtn() {
        if (mClearLinear == null || mAdapter == null) {
            return;
        }
        if (mAdapter.getData().isEmpty()) {
            if (mClearLinear.getVisibility() == View.VISIBLE) {
                mClearLinear.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mClearLinear.getVisibility() != View.VISIBLE) {
                mClearLinear.setVisibility(View.VISIBLE);
            }
        }
    }

    private void clearNotification(boolean isClear) {
        clearNotification(isClear, null);
    }

    /**
     * Posted because the adapter and the center are views; isClear also closes the center after
     * the list is emptied.
     */
    private void clearNotification(final boolean isClear, final String group) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (mAdapter != null) {
                    mAdapter.clear(group);
                }
                if (isClear) {
                    hideNotificationCenter();
                }
            }
        });
    }

    /**
     * The close button only hides the banner, while a tap anywhere else on the banner opens the
     * notification it shows.
     */
    public void onClick(View v) {
        if (v == ivClose) {
            hideNotification();
        } else if (v == mNotificationWindow) {
            // The tag is empty until the first showNotification, so a tap before then is ignored.
            if (mNotificationWindow.getTag() == null) {
                return;
            }
            JsonModal data = (JsonModal) mNotificationWindow.getTag();
            clickNotification(data.optString("id"), true);

        } else if (v == ivCollapse) {
            hideNotificationCenter();

        } else if (v == mClearLinear) {
            clearNotification(true);
        }
    }

    /**
     * Handles touches on two views: a downward drag on the strip opens the center; on the center,
     * a tap or an upward swipe closes it.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float y = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mRy = y;
                isMv = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (v == mNotificationBar) {
                    // A pull of more than 24 px below the touch-down point opens the center, and
                    // hiding the strip first keeps later moves from opening it again.
                    if (mNotificationBar.getVisibility() == View.VISIBLE && y - mRy > 24) {
                        mNotificationBar.setVisibility(View.INVISIBLE);
                        showNotificationCenter();
                    }
                } else if (v == mNotificationCenter) {
                    float ty = mRy - y;
                    // Any drag of more than 24 px in either direction counts as movement, so
                    // ACTION_UP will not treat it as a tap.
                    if (!isMv && Math.abs(ty) > 24) {
                        isMv = true;
                    }
                    // An upward swipe of more than 350 px closes the center; the strip being
                    // visible means closing has already begun.
                    if (mNotificationBar.getVisibility() != View.VISIBLE && ty > 350) {
                        hideNotificationCenter();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // A touch on the center's background that never moved past 24 px closes it.
                if (v == mNotificationCenter && !isMv) {
                    hideNotificationCenter();
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the touched view's own handling still
        // runs.
        return false;
    }

    /**
     * Compares the row's id with the banner's tagged data to decide whether the banner must close
     * too.
     */
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        JsonModal data = (JsonModal) adapter.getData().get(position);
        String id = data.optString("id");
        // Reads the banner tag only while the banner is attached, which only happens after
        // showNotification has set it.
        boolean isNotice = mNotificationWindow.getParent() != null
                && TextUtils.equals(id, ((JsonModal) mNotificationWindow.getTag()).optString("id"));
        clickNotification(id, isNotice);
    }


    /**
     * Keeps at most one row per chat, counts messages per chat in mNotificationMap, and orders
     * rows by "timestamp", newest first.
     */
    class NotificationAdapter extends BaseQuickAdapter<JsonModal, BaseViewHolder> {
        /**
         * Number of messages received per chat id; the title of that chat's row shows it when it
         * is above 1.
         */
        private Map<String, Integer> mNotificationMap;
        /**
         * Clock reading from the last update call, used as "now" when turning timestamps into
         * relative times.
         */
        private long millis;

        public NotificationAdapter() {
            super(R.id.root_act_call, null);
            mNotificationMap = new HashMap<>();
        }

        /**
         * Binds avatar, title, content and relative time; for example a chat with 3 messages and
         * title Ann shows Ann(3).
         */
        @Override
        protected void convert(BaseViewHolder helper, JsonModal item) {
            Bitmap bitmap = getAvatar(item.optString("icon"));
            if (bitmap != null) {
                helper.setImageBitmap(R.id.iv_head, bitmap);
            } else {
                helper.setImageResource(R.id.iv_head, R.drawable.notice_avatar);
            }
            String chatId = getChatId(item);
            // Every row should have an entry here, because addData records the chat id before
            // inserting the row.
            int num = mNotificationMap.get(chatId);
            String title = num > 1 ? String.format("%s(%d)", item.optString("title"), num)
                    : item.optString("title");
            helper.setText(R.id.tv_name, title)
                    .setText(R.id.tv_info, item.optString("content"))
                    .setText(R.id.tv_time, getTime(item.optLong("timestamp")));
        }

        /**
         * Adds a message, replacing the older row of the same chat and raising that chat's count,
         * then inserts it in timestamp order.
         */
        @Override
        public void addData(JsonModal item) {
            if (item == null) {
                return;
            }
            String chatId = getChatId(item);
            int num = 1;
            // For a chat already listed, the count becomes the old count plus one and the first
            // row of that chat is removed, so only the newest message stays in the list.
            if (chatId != null && !mNotificationMap.isEmpty() && mNotificationMap.containsKey(chatId)) {
                num += mNotificationMap.get(chatId);
                for (int i = 0; i < getData().size(); i++) {
                    JsonModal data = getData().get(i);
                    if (TextUtils.equals(getChatId(data), chatId)) {
                        remove(i);
                        break;
                    }
                }
            } else if (mClearLinear.getVisibility() != View.VISIBLE) {
                // A new chat means the list has items, so the clear button is shown.
                mClearLinear.setVisibility(View.VISIBLE);
            }
            // Stored even when the chat id is null, which is also the key convert reads for rows
            // without one.
            mNotificationMap.put(chatId, num);
            long time = item.optLong("timestamp");
            // Inserts before the first row whose timestamp is not newer, for example timestamps
            // 300, 200, 100 with a new 250 gives position 1; a tie goes in front of the older row.
            int position = 0;
            while (position < getData().size()) {
                JsonModal data = getData().get(position);
                if (time >= data.optLong("timestamp")) {
                    break;
                }
                position++;
            }
            super.addData(position, item);
        }

        /**
         * Takes a new clock reading before rebinding every row, so all relative times use the same
         * "now".
         */
        public void update() {
            millis = System.currentTimeMillis();
            notifyDataSetChanged();
        }

        /**
         * Removes only the first row with this id; an id that is not listed changes nothing.
         */
        public void remove(String id) {
            for (int i = 0; i < getData().size(); i++) {
                JsonModal data = getItem(i);
                if (TextUtils.equals(data.optString("id"), id)) {
                    remove(i);
                    break;
                }
            }
        }

        public void clear() {
            clear(null);
        }

        /**
         * A null or empty group clears every row and all counts; otherwise only rows whose "group"
         * field matches are removed, along with the counts of their chats.
         */
        public void clear(String group) {
            boolean flag = false;
            // Goes through the iterator so rows can be removed while the list is being walked.
            if (!TextUtils.isEmpty(group)) {
                Iterator<JsonModal> iterator = getData().iterator();
                while (iterator.hasNext()) {
                    JsonModal item = iterator.next();
                    String targetGroup = item.optString("group");
                    if (TextUtils.equals(targetGroup, group)) {
                        if (!flag) {
                            flag = true;
                        }
                        String chatId = getChatId(item);
                        if (chatId != null) {
                            mNotificationMap.remove(chatId);
                        }
                        iterator.remove();
                    }
                }
            } else {
                getData().clear();
                mNotificationMap.clear();
                flag = true;
            }
            // The list is redrawn and the clear button updated only if something was removed.
            if (flag) {
                notifyDataSetChanged();
                updateClearBtn();
            }
        }

        /**
         * Turns a millisecond timestamp into a label relative to millis: under 1 minute shows the
         * just-now label, then minutes, hours or days, rounded down.
         */
        private String getTime(long timestamp) {
            // Whole minutes between the two readings, for example 150000 ms gives 2, and 1500
            // minutes shows as 25 hours ago in the hour label, that is 1 day.
            long time = (millis - timestamp) / (1000 * 60);
            if (time < 1) {
                return "刚刚";
            } else if (time < 60) {
                return String.format("%d分钟前", time);
            } else if (time < (24 * 60)) {
                return String.format("%d小时前", (time / 60));
            } else {
                return String.format("%d天前", (time / 60 / 24));
            }
        }

        /**
         * Returns null when the data has no "props" object; otherwise returns its "chatId" field.
         */
        private String getChatId(JsonModal data) {
            String chatId = null;
            JsonModal props = data.asModal("props");
            // The "chatId" field is read from the message itself and not from "props"; props only
            // decides whether an id is read at all.
            if (props != null) {
                chatId = data.optString("chatId");
                data.pop();
            }
            return chatId;
        }
    }

}
