/*
 * A FrameLayout that hosts page content for a CoreActivity and forwards events to an optional
 * agency object. It lazily builds a ScrollView around a vertical LinearLayout column, which
 * FixCoreAjwx fills with tagged views. Touches go first to a pull-down helper while the scroll
 * target is at its top, then to a quick-gesture detector that finishes the activity. The BACK key
 * is answered from a stack of (caller, data, name) entries. The first layout with a nonzero size
 * triggers onShowed unless a grant check refuses. destroy releases the agency and the column's
 * children and sets isClosed, which mutes messages and swallows key-ups.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnPullDownEvent;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PullDownAuxi;
import com.elleno.view.WebCoreView;

import java.util.ArrayList;
import java.util.LinkedList;

public class FixCoreView extends FrameLayout implements AuxiPost, AjwxPort, CoreFree {

    public static final String MSG_LOADED = "loaded";
    public static final String MSG_BACK = "back";

    /**
     * Set only when the view is built with a CoreActivity context and null otherwise. getLinear,
     * the toasts, inflation and the quick gesture all use it.
     */
    public CoreActivity main;
    public WebCoreView parent;
    public boolean isClosed;
    public Logger log;
    private ScrollView mScrollView;
    private LinearLayout linear;
    /**
     * Receives onShow, onMessage and destroy only when it implements OnShowEvent, AuxiPost or
     * CoreFree.
     */
    private Object agency;
    private FixGrantPort mGrant;
    private QuickGesture mQuickGesture;
    private Toast mToast;
    private PullDownAuxi pullDownAuxi;
    /**
     * Used as a stack whose last element is the top. It is created on first push and dropped by
     * destroy.
     */
    private ArrayList<Object[]> backQueue;

    public FixCoreView(Context context) {
        this(context, null);
    }

    public FixCoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixCoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof CoreActivity) {
            this.main = (CoreActivity) context;
        }
        if (this.log == null) {
            this.log = new Logger(this.getClass());
        }
        // Makes the frame consume touches instead of letting them pass through to views below it.
        this.setClickable(true);
    }

    public void onLoad(FixCoreView parent, JsonModal param) {
        if (param == null) return;
        // hasScroll defaults to true and applies to the frame's own scroll bar.
        this.setVerticalScrollBarEnabled(param.optBoolean("hasScroll", true));
        if (param.exist("quickGestureMode")) {
            setQuickGestureMode(param.getInt("quickGestureMode"));
        }
    }

    public void onShowed() {
        // Runs in a fixed order: the agency's onShow is posted through reflection, MSG_LOADED is
        // sent, the column scrolls back to the top, then the frame takes focus so that onKeyUp
        // receives BACK.
        if (agency instanceof OnShowEvent) {
            TaskDispatcher.postReflex(agency, "onShow",
                    new Class[]{View.class}, new Object[]{this});
        }
        onMessage(this, null, FixCoreView.MSG_LOADED);
        if (mScrollView != null && linear != null) {
            mScrollView.smoothScrollTo(0, 0);
        }
        this.setFocusableInTouchMode(true);//focuse can open the key control and set to true
        this.requestFocus();//recover focus
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both old sizes are 0 only on the first sizing, or after the view shrank to nothing. If
        // the grant refuses, onShowed is skipped and later resizes do not retry it.
        if (oldh == 0 && oldw == 0) {
            if (mGrant != null && !mGrant.check(this.main)) return;
            onShowed();
        }
    }

    public int getScaledSize(int size) {
        // Truncates toward zero: 3 at density 1.5 gives 4 (4.5), and -3 gives -4.
        return (int) (size * CoreActivity.DEVICE_DENSITY);
    }

    //size=0, base, size<0: base+, ext?base:0
    public int getScaledSize(int size, int base, boolean strict) {
        // Example at density 2 with base 720: size 10 gives 20, size -20 gives -40 + 720 = 680,
        // and size 0 gives 720 when strict, else 0.
        if (size > 0) {
            return getScaledSize(size);
        } else if (size < 0) {
            return getScaledSize(size) + base;
        } else if (strict) {
            return base;
        }
        return 0;
    }

    public View getScaledLayout(int resource) {
        return getScaledLayout(resource, null, false);
    }

    public View getScaledLayout(int resource, ViewGroup root) {
        return getScaledLayout(resource, root, false);
    }

    public View getScaledLayout(int resource, ViewGroup root, boolean attachToRoot) {
        // Uses the host activity's inflater; the static overloads below accept any Context.
        LayoutInflater inflater
                = (LayoutInflater) this.main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resource, root, attachToRoot);
    }

    public static View getScaledLayout(Context context, int resource, ViewGroup root) {
        return getScaledLayout(context, resource, root, false);
    }

    public static View getScaledLayout(Context context, int resource, ViewGroup root
            , boolean attachToRoot) {
        LayoutInflater inflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resource, root, attachToRoot);
    }

    @Override
    public Object runAjwxObj(String $func, JsonModal $data, AjwxTask $task) {
        try {
            // Dispatches $func by reflection on this view. A missing method logs a warning, any
            // other failure is logged, and both return null.
            return AjwxUtil.runAjwxObj(FixCoreView.class, this, $func, $data, $task);
        } catch (NoSuchMethodException e) {
            log.d(String.format("ajwx: [%s] not found", $func), Logger.LEVEL_WARN);
            return null;
        } catch (Exception e) {
            log.d("ajwx error", e);
            return null;
        }
    }

    @Override
    public void onMessage(View view, String data, String name) {
        // Once destroyed, nothing more reaches the agency.
        if (this.isClosed) return;
        if (this.agency instanceof AuxiPost) {
            ((AuxiPost) this.agency).onMessage(view, data, name);
        }
    }

    @Override
    public void destroy() {
        // Releases in order: the agency, the gesture detector and back stack, then the column.
        // Column children are removed from index 0 until none remain, and each CoreFree child is
        // destroyed. Layers added directly to the frame are not destroyed here.
        if (this.agency instanceof CoreFree) {
            ((CoreFree) this.agency).destroy();
        }
        mQuickGesture = null;
        backQueue = null;
        if (linear != null) {
            this.removeView(mScrollView);
            mScrollView.removeView(linear);
            while (true) {
                if (linear.getChildCount() <= 0) break;
                View v = linear.getChildAt(0);
                linear.removeViewAt(0);
                if (v instanceof CoreFree) {
                    ((CoreFree) v).destroy();
                }
            }
            linear = null;
            mScrollView = null;
        }
        this.isClosed = true;
    }

    ///////////////////////////////////////////////////////////////////////

    private View mTarget; // the content that gets scrolled

    private void ensureTarget() {
        // Runs a breadth-first search of descendants, so the shallowest ScrollView or RecyclerView
        // wins, and caches it. Once set, it is never searched again, even if that view is later
        // removed.
        if (mTarget == null) {
            LinkedList<ViewGroup> cache = new LinkedList<ViewGroup>();
            cache.add(this);
            while (!cache.isEmpty()) {
                ViewGroup p = cache.removeFirst();
                int max = p.getChildCount();
                for (int i = 0; i < max; i++) {
                    View v = p.getChildAt(i);
                    if (v instanceof ScrollView || v instanceof RecyclerView) {
                        mTarget = v;
                        return;
                    } else if (v instanceof ViewGroup) {
                        cache.addLast((ViewGroup) v);
                    }
                }
            }
        }
    }

    public boolean canChildScrollUp() {
        if (mTarget == null) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mTarget instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) mTarget;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return ViewCompat.canScrollVertically(mTarget, -1) || mTarget.getScrollY() > 0;
            }
        }
        // A direction of -1 asks whether the content can still scroll toward its top.
        return ViewCompat.canScrollVertically(mTarget, -1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The pull-down helper sees the event only while the target cannot scroll up, which is at
        // the top or when no target exists. If it consumes the event, children never receive it.
        if (pullDownAuxi != null) {
            ensureTarget();
            if (!canChildScrollUp() && pullDownAuxi.pullEvent(ev)) {
                return true;
            }
        }
        // A recognized quick gesture closes the whole activity and consumes the event.
        if (mQuickGesture != null && mQuickGesture.onGestureEvent(ev)) {
            main.finish();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void cancelTouchEvent() {
        long now = SystemClock.uptimeMillis();
        // Sends a synthetic ACTION_CANCEL at (0,0) through the base dispatch, skipping the
        // pull-down and gesture checks, so children drop any gesture in progress. The event is
        // recycled afterward.
        MotionEvent outEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 1);
        super.dispatchTouchEvent(outEvent);
        outEvent.recycle();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A closed view consumes every key-up. BACK returns peekBack's result, which is false on
        // an empty stack, so the activity handles it.
        if (this.isClosed) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return peekBack();
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    public LinearLayout getLinear() {
        // Both containers are created on first use and fill the frame; the column stacks its
        // children vertically.
        if (mScrollView == null) {
            mScrollView = new ScrollView(main);
            this.addView(mScrollView, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (linear == null) {
            linear = new LinearLayout(main);
            linear.setOrientation(LinearLayout.VERTICAL);
            mScrollView.addView(linear, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return linear;
    }

    public ScrollView getScroll() {
        getLinear();
        return mScrollView;
    }

    public void setLinear(LinearLayout layout) {
        // A ScrollView holds a single direct child, so its previous content must already be gone
        // when a new layout is set.
        if (mScrollView == null) {
            mScrollView = new ScrollView(main);
            this.addView(mScrollView, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        linear = layout;
        mScrollView.addView(layout, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void toScroll() {
        // Expects child 0 to be a LinearLayout. It and every other direct child are detached, then
        // it is placed back inside the scroll view as the column.
        LinearLayout linear = (LinearLayout) this.getChildAt(0);
        this.removeAllViews();
        setLinear(linear);
    }

    public void setAgency(Object agency) {
        this.agency = agency;
    }

    public void setGrant(FixGrantPort grant) {
        // Consulted only in onSizeChanged, before onShowed.
        mGrant = grant;
    }

    public void setQuickGestureMode(int mode) {
        if (mQuickGesture == null) {
            // The frame's size is captured only when the detector is created; later calls change
            // just the mode.
            mQuickGesture = new QuickGesture(mode, this.getWidth(), this.getHeight());
        } else {
            mQuickGesture.setSlideBackMode(mode);
        }
    }

    //////////////////////////////////////////////////////////////////

    public void showTextToast(String message) {
        // Cancels any toast still showing so messages replace one another instead of queuing.
        hideTextToast();
        mToast = Toast.makeText(main, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showTextToast(int message) {
        hideTextToast();
        mToast = Toast.makeText(main, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void hideTextToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    //////////////////////////////////////////////////////////////////

    public void setPullDown(int maxDistance, boolean stopIfWait, OnPullDownEvent callback) {
        // Negative values are commands. For example, -300 sets a maximum of 300, while -1 to -4
        // are the named codes. Every call is ignored below API 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) return;     //no support
        if (maxDistance == -1) {            //loading end
            if (pullDownAuxi != null) {
                pullDownAuxi.notifyEnd();
            }
        } else if (maxDistance == -2) {     //waiting
            if (pullDownAuxi != null) {
                pullDownAuxi.notifyWait();
            }
        } else if (maxDistance == -3) {     //recycle
            pullDownAuxi = null;
        } else if (maxDistance == -4) {     //disable
            if (pullDownAuxi != null) {
                pullDownAuxi.disallowEvent();
            }
        } else if (maxDistance < 0) {     //set max (-high)
            if (pullDownAuxi != null) {
                pullDownAuxi.setMaxDistance(-maxDistance);
            }
        } else {
            // The first non-negative call creates the helper, and later ones reconfigure it in
            // place. 0 is passed through as a wait distance.
            if (pullDownAuxi != null) {
                pullDownAuxi.setWaitDistance(maxDistance);
                pullDownAuxi.setStopIfWait(stopIfWait);
                pullDownAuxi.setPullEvent(callback);
            } else {
                pullDownAuxi = new PullDownAuxi(this,
                        0, maxDistance, stopIfWait, callback);
            }
        }
    }

    public void setPullDownStatus(int message) {
        // Forwards only negative codes; stopIfWait and the callback are unused for those.
        if (message < 0) {
            setPullDown(message, true, null);
        }
    }

    public void setPullDownMax(int maxDistance) {
        // Takes the plain positive distance, unlike the negated form in setPullDown.
        if (pullDownAuxi != null) {
            pullDownAuxi.setMaxDistance(maxDistance);
        }
    }

    public void setPullDownEvent(OnPullDownEvent callback) {
        if (pullDownAuxi != null) {
            pullDownAuxi.setPullEvent(callback);
        }
    }

    public boolean isPullDownMoving() {
        return pullDownAuxi != null && pullDownAuxi.isMoving();
    }

    ///////////////////////////////////////////////////////////////////

    public void setTintShadow(int alpha) {
        this.main.getBaseLayout().setTintShadow(alpha);
    }

    public boolean canGoBack() {
        return this.backQueue != null && this.backQueue.size() > 0;
    }

    public void pushBack(AuxiPost caller) {
        pushBack(caller, null, null);
    }

    public void pushBack(AuxiPost caller, String data) {
        pushBack(caller, data, null);
    }

    public void pushBack(AuxiPost caller, String data, String name) {
        if (backQueue == null) {
            backQueue = new ArrayList<>();
        }
        // Duplicates are allowed, and the newest entry is answered first.
        backQueue.add(new Object[]{caller, data, name});
    }

    public boolean peekBack() {
        if (canGoBack()) {
            // Notifies the top entry's caller with its data and its name, or MSG_BACK if the name
            // is null, but leaves the entry in place. Each BACK press reaches the same caller
            // until popBack removes it.
            Object[] args = backQueue.get(backQueue.size() - 1);
            ((AuxiPost) args[0]).onMessage(this, (String) args[1],
                    args[2] != null ? (String) args[2] : FixCoreView.MSG_BACK);
            return true;
        }
        return false;
    }

    public void popBack() {
        // Does nothing when the stack is empty or was dropped by destroy.
        if (canGoBack()) {
            backQueue.remove(backQueue.size() - 1);
        }
    }
}
