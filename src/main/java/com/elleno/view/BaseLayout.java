/*
 * Root RelativeLayout for a CoreActivity screen: it can set up status-bar tinting, tracks its
 * WebCoreView children in webList and a separate set of overlay views (placed in its parent
 * container) in topList, and routes string messages to these. init takes the owning CoreActivity
 * from the context and decides whether a SystemBarTintManager is created; the tint setters do
 * nothing when it was not. addView and removeView keep webList in step with the children, while
 * addTopView and removeTopView keep topList in step with the parent container. post(data, point)
 * parses a port string to choose an activity, top view, child view or web view and calls its
 * message handler; clear tears all of it down and destroys WebView and CoreFree instances.
 */
package com.elleno.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.SystemBarTintManager;

import java.util.ArrayList;

public class BaseLayout extends RelativeLayout {
    private SystemBarTintManager tintManager;           // 系统状态栏控制
    /**
     * Filled by addView and trimmed by removeView, so indices here count only WebCoreView children
     * in the order they were added, which is the numbering getWebPort and the $w port use.
     */
    private ArrayList<WebCoreView> webList;             // 内部WebView集合，不可从外部直接修改
    /**
     * Views listed here live in the parent container, not in this layout; positions in this list
     * are what getTopView, removeTopView and the $t port use.
     */
    private ArrayList<View> topList;                    // 顶部控制列表，不可从外部直接修改

    public BaseLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Owning activity, set only when the context is a CoreActivity; tint setup, addTopView
     * margins, getWebParent and $i posting all read it.
     */
    public CoreActivity main;
    public void init(Context context, AttributeSet attrs, int defStyle) {
        if (context instanceof CoreActivity) {
            main = (CoreActivity) context;
        }
        // The activity decides tinting: with containTint() a manager is created and the status bar
        // shadow is removed; otherwise tintManager stays null, and in multi-window mode a
        // translucent status flag is cleared.
        if (main.containTint()) {
            tintManager = new SystemBarTintManager(main);
            tintManager.setStatusBarTintEnabled(true);
            SystemBarTintManager.removeStatusBarShadow(main);
        } else if (SystemBarTintManager.SystemBarConfig.isInMultiWindowMode(main)) {
            if (SystemBarTintManager.SystemBarConfig.isTranslucentStatus(main)) {
                SystemBarTintManager.removeTranslucentStatus(main);
            }
        }
        // Both lists start empty here, and addView needs webList to exist before any child is
        // added.
        webList = new ArrayList<>();
        topList = new ArrayList<>();
    }

    // 视图首次获得尺寸后调用 setRender 设置的 render 函数
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // An old size of 0x0 marks the first sizing, so the render runs once; clearing the field
        // before posting keeps a later size change from running it again.
        if (ow == 0 && oh == 0) {
            final BaseRender br = render;
            if (br != null) {
                this.render = null;
                // 这里在下一帧执行 br 函数，否则 br 执行时 width, height 还没有值。
                this.post(new Runnable(){
                    @Override
                    public void run() {
                        br.onRender(BaseLayout.this);
                    }
                });
            }
        }
    }

    /**
     * Pending one-shot render stored by setRender; it is null again once it has been scheduled.
     */
    private BaseRender render;
    /**
     * Defers r until a size change whose old size is 0x0; a second call before then replaces the
     * first, and a call after the first sizing waits for such a change.
     */
    public BaseLayout setRender(BaseRender r) {
        render = r;
        return this;
    }

    /**
     * Runs r at once on the calling thread, so width and height may still be 0 if this happens
     * before layout; setRender waits for a size instead.
     */
    public BaseLayout useRender(BaseRender r) {
        r.onRender(this);
        return this;
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // WebCoreView children are recorded in webList in the order they are added, which fixes
        // the indices used by getWebPort and the $w port.
        if (child instanceof WebCoreView) {
            webList.add((WebCoreView) child);
        }
        super.addView(child, params);
    }

    @Override
    public void removeView(View view) {
        // Removing a view that is not in webList leaves the list unchanged.
        if (view instanceof WebCoreView) webList.remove(view);
        super.removeView(view);
    }

    // 当指定 params == null 时，自动填满整个控件
    public BaseLayout putView(View v, LayoutParams p) {
        if (p == null) {
            addView(v, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            addView(v, p);
        }
        return this;
    }

    // 设置当前状态栏颜色
    // color 定义请见 Color.RED
    // light: 0=不修改, 1=深色图标(如黑色时钟), -1=亮色图标(如白色时钟)
    public BaseLayout setTintColor(final int color, final int light) {
        if (tintManager != null) {
            // Only the light == 0 form writes the static DEFAULT_TINT_COLOR, so that value is
            // shared by every layout, not kept per instance.
            if (light == 0) {
                SystemBarTintManager.DEFAULT_TINT_COLOR = color;
            }
            // Status bar changes are applied directly on the main thread; from any other thread
            // the work is posted to this view's queue, so the call returns before the color
            // changes.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                tintManager.setStatusBarTintColor(color);
                if (light != 0) {
                    SystemBarTintManager.setStatusBarLightMode(main, light == 1);
                }
            } else {
                post(new Runnable(){
                    @Override
                    public void run() {
                        tintManager.setStatusBarTintColor(color);
                        if (light != 0) {
                            SystemBarTintManager.setStatusBarLightMode(main, light == 1);
                        }
                    }
                });
            }
        }
        return this;
    }
    /**
     * Same as setTintColor(color, 0): changes the color and the stored default but leaves the icon
     * mode alone.
     */
    public BaseLayout setTintColor(int color) {
        return setTintColor(color, 0);
    }

    // 设置当前状态栏阴影
    public void setTintShadow(final int color) {
        if (null != tintManager) {
            // Same thread rule as setTintColor: immediate on the main thread, otherwise posted.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                tintManager.setStatusBarShadow(color);
            } else {
                post(new Runnable(){
                    @Override
                    public void run() {
                        tintManager.setStatusBarShadow(color);
                    }
                });
            }
        }
    }

    public boolean isTintEnabled() {
        // False whenever init did not create a manager, whatever setTintEnabled was later called
        // with.
        return tintManager != null && tintManager.isStatusBarTintEnabled();
    }

    // 是否启用
    public void setTintEnabled(final boolean enabled) {
        if (null != tintManager) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                tintManager.setStatusBarTintEnabled(enabled);
            } else {
                post(new Runnable(){
                    @Override
                    public void run() {
                        tintManager.setStatusBarTintEnabled(enabled);
                    }
                });
            }
        }
    }

    public SystemBarTintManager getTintManager() {
        return tintManager;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<WebCoreView> getWebList() {
        return webList;
    }

    // 得到指定对象，返回 >= 0 是索引，如果是 -1 表示没有
    public int getWebIndex(Object obj) {
        return webList.indexOf(obj);
    }

    // 得到指定的端口，非负索引从前至后计算，负索引从后至前计算，都不存在则返回null
    public WebCoreView getWebPort(int index) {
        // Example: with 3 web views, index -1 becomes 2 (the last) and -4 becomes -1, which fails
        // the range check, so the result is null.
        if (index < 0) index += webList.size();
        if (index >= 0 && index < webList.size()) {
            return webList.get(index);
        }
        return null;
    }

    // 得到当前层的父层WEB接口，如果当前层父层都没有，取得最底层活动窗体的当前WEB接口
    public WebCoreView getWebParent() {
        // Starts with this layout's first web view; only when it has none does the loop climb to
        // the parent activity's layout and take the web view at that activity's activeLayer.
        WebCoreView parent = getWebPort(0);
        BaseLayout p = this;
        // Each pass moves one activity up through main.parent; the loop ends when a web view is
        // found or the current activity has no parent.
        while ((null == parent) && (p.main.parent != null)) {
            p = p.main.parent.baseLayout;
            if (null != p) {
                parent = p.getWebPort(p.main.activeLayer);
            } else {
                // A parent activity without a layout ends the climb: the fallback is the active
                // web view of the activity returned by CoreActivity.getActivity(0), and the loop
                // breaks whether or not that gives one.
                CoreActivity activity = CoreActivity.getActivity(0);
                if (null != activity && null != activity.baseLayout) {
                    parent = activity.baseLayout.getWebPort(activity.activeLayer);
                }
                break;
            }
        }
        return parent;
    }

    // 取得容器
    public ViewGroup getTopParent() {
        // Null while this layout is not attached; a parent that is a ViewParent but not a
        // ViewGroup makes the cast throw ClassCastException.
        return (ViewGroup) getParent();
    }

    // 取得控制列表
    public ArrayList<View> getTopList() {
        return topList;
    }

    // 取得指定的顶层
    public View getTopView(int index, boolean remove) {
        // Negative indices count from the end, as in getWebPort; remove only drops the entry from
        // topList, and the view stays in the container.
        if (index < 0) index += topList.size();
        if (index >= 0 && index < topList.size()) {
            if (remove) {
                return topList.remove(index);
            } else {
                return topList.get(index);
            }
        }
        return null;
    }

    // 取得顶层指定对象的索引，remove 为 true 时取得索引后就擦除
    public int getTopIndex(View v, boolean remove) {
        // As with getTopView, removal here affects only topList, not the container.
        int index = topList.indexOf(v);
        if (index != -1 && remove) {
            topList.remove(index);
        }
        return index;
    }

    // 添加顶部布局，默认为最顶层
    public void addTopView(View v, FrameLayout.LayoutParams p, int index, boolean replace) {
        ViewGroup container = getTopParent();
        // Top views go into this layout's parent, so nothing happens while it is detached.
        if (container == null) return;
        if (tintManager != null) {
            // The status bar height is added to the caller's params in place, so passing the same
            // params to a second call adds it twice; p must be non-null when tinting is on.
            p.topMargin += main.getTintHeight();
        }
        int childIndex = -1;
        // An index inside topList picks an existing top view as the anchor; any other index,
        // negatives included, means append.
        if (index >= 0 && index < topList.size()) {
            childIndex = container.indexOfChild(topList.get(index));
        } else {
            index = -1;
        }
        // childIndex is also -1 when the listed view is no longer in the container, which falls
        // back to appending.
        if (childIndex >= 0) {
            // The old view is taken out of both lists and destroyed, and v takes its slot at the
            // same list index and child position.
            if (replace) {
                View graph = topList.remove(index);
                container.removeViewAt(childIndex);
                if (graph instanceof WebView) {
                    ((WebView) graph).destroy();
                } else if (graph instanceof CoreFree) {
                    ((CoreFree) graph).destroy();
                }
            }
            // Without replace, v is inserted before the anchor: for topList [A, B] and index 1 the
            // list becomes [A, v, B], and v takes B's child position, so B is drawn over v.
            topList.add(index, v);
            container.addView(v, childIndex, p);
        } else {
            topList.add(v);
            container.addView(v, p);
        }
    }
    /**
     * Appends v as the newest top view without replacing anything.
     */
    public void addTopView(View v, FrameLayout.LayoutParams p) {
        addTopView(v, p, -1, false);
    }

    // 移除顶层上的指定索引视图
    public void removeTopView(int index) {
        // Negative indices count from the end, and an out-of-range index does nothing.
        View v = getTopView(index, true);
        if (v != null) {
            ViewGroup container = getTopParent();
            container.removeView(v);
            if (v instanceof WebView) {
                ((WebView) v).destroy();
            } else if (v instanceof CoreFree) {
                ((CoreFree) v).destroy();
            }
        }
    }
    public void removeTopView(View v) {
        // The index lookup only drops v from topList; v is removed from the container and
        // destroyed even when it was not listed.
        getTopIndex(v, true);
        ViewGroup container = getTopParent();
        container.removeView(v);
        if (v instanceof WebView) {
            ((WebView) v).destroy();
        } else if (v instanceof CoreFree) {
            ((CoreFree) v).destroy();
        }
    }

    // 释放全部顶层视图和子视图，并将当前视图从容器中移除
    public void clear() {
        ViewGroup container = getTopParent();
        // Top views are taken off from the last one back, each removed from the container, dropped
        // from the list and then destroyed.
        while (topList.size() > 0) {
            int index = topList.size() - 1;
            View obj = topList.get(index);
            if (container != null) container.removeView(obj);
            topList.remove(index);
            if (obj instanceof WebView) {
                ((WebView) obj).destroy();
            } else if (obj instanceof CoreFree) {
                ((CoreFree) obj).destroy();
            }
        }
        // webList is emptied in one step; the child loop below destroys those of its views that
        // are WebView or CoreFree instances.
        webList.clear();
        // After this, getTopParent returns null until the layout is attached again.
        if (container != null) container.removeView(this);

        // removeViewAt is used instead of removeView, so this loop does not touch webList, which
        // is already empty.
        while (getChildCount() > 0) {
            int index = getChildCount() - 1;
            View obj = getChildAt(index);
            removeViewAt(index);
            if (obj instanceof WebView) {
                ((WebView) obj).destroy();
            } else if (obj instanceof CoreFree) {
                ((CoreFree) obj).destroy();
            }
        }
        if (tintManager != null) {
            // Tinting is switched off, but the manager object is kept.
            tintManager.setStatusBarTintEnabled(false);
        }
    }

    // 向目标端口发送消息并结束后续操作，返回 true 时目标端口类型可识别，false 消息无法发送
    // $i : 表示活动窗体端口，带 * 时为自由发送
    // $b : 表示为系统直接控制的下级视图端口，$t 表示为系统直接管理的顶级视图端口
    // $w : 表示为系统控制的页面和应用WEB端口, 无索引时为 0
    public boolean post(String data, String point) {
        // Every branch splits the port string the same way: text after the first '.' becomes the
        // sub-point handed to the receiver, and a number after ':' selects the target. Example:
        // "$w:-1.load" with 3 web views gives temp "load" and index -1 + 3 = 2, the last web view.
        if (point.startsWith("$i")) {
            String temp = null;
            int p = point.indexOf('.');
            if (p > 0) {
                temp = point.substring(p + 1);
                point = point.substring(0, p);
            }
            boolean free = false;
            CoreActivity target = null;
            p = point.indexOf(':');
            if (p > 0) {
                // A '*' right before ':' marks a free send; a non-numeric index makes
                // Integer.parseInt throw NumberFormatException.
                if (point.charAt(p - 1) == '*') free = true;
                p = Integer.parseInt(point.substring(p + 1));
                // The index counts into CoreActivity.CORE_LIST, negatives from the end; an index
                // out of range leaves target null, nothing is sent, and post still returns true.
                if (p < 0) p += CoreActivity.CORE_LIST.size();
                if (p >= 0 && p < CoreActivity.CORE_LIST.size()) {
                    target = CoreActivity.CORE_LIST.get(p);
                }
            } else {
                // Without an index, a trailing '*' ("$i*") sends freely to this layout's own
                // activity, while plain "$i" sends to the parent activity.
                if (point.charAt(point.length()-1) == '*') free = true;
                target = free ? main : main.parent;
            }
            if (null != target) {
                // Free sends go through setFreePost and others through setPost; temp is null when
                // the port had no '.' part.
                if (free) {
                    target.setFreePost(free, data, temp);
                } else {
                    target.setPost(data, temp);
                }
            }
        } else if (point.startsWith("$t")) {
            String temp = null;
            int p = point.indexOf('.');
            if (p > 0) {
                temp = point.substring(p + 1);
                point = point.substring(0, p);
            }
            p = point.indexOf(':');
            if (p > 0) {
                p = Integer.parseInt(point.substring(p + 1));
            } else {
                // $t without an index means the first top view; getTopView resolves negative
                // indices.
                p = 0;
            }
            View v = getTopView(p, false);
            // A view that does not implement AuxiPost does not receive the message.
            if (v instanceof AuxiPost) {
                ((AuxiPost) v).onMessage(v, data, temp);
            }
        } else if (point.startsWith("$b")) {
            String temp = null;
            int p = point.indexOf('.');
            if (p > 0) {
                temp = point.substring(p + 1);
                point = point.substring(0, p);
            }
            p = point.indexOf(':');
            if (p > 0) {
                p = Integer.parseInt(point.substring(p + 1));
            } else {
                p = 0;
            }
            // $b counts every child of this layout, AuxiPost or not, unlike getSpecialPort, which
            // counts only AuxiPost children.
            if (p < 0) p += getChildCount();
            if (p >= 0 && p < getChildCount()) {
                View v = getChildAt(p);
                if (v instanceof AuxiPost) {
                    ((AuxiPost) v).onMessage(v, data, temp);
                }
            }
        } else if (point.startsWith("$w")) {
            String temp = null;
            int p = point.indexOf('.');
            if (p > 0) {
                temp = point.substring(p + 1);
                point = point.substring(0, p);
            }
            p = point.indexOf(':');
            if (p > 0) {
                p = Integer.parseInt(point.substring(p + 1));
            } else {
                p = 0;
            }
            // $w uses webList order, not child order.
            ArrayList<WebCoreView> list = getWebList();
            if (p < 0) p += list.size();
            if (p >= 0 && p < list.size()) {
                WebCoreView wi = list.get(p);
                wi.onMessage(wi, data, temp);
            }
        } else {
            // Only an unknown prefix returns false; a known prefix returns true even when no
            // target was found.
            return false;
        }
        return true;
    }

    // 以下是默认端口设置，包括顶部视图，下级视图端口，应用WEB端口

    // 取得最前端端口视图, 返回前端视图对象
    public View getFrontPort() {
        // Scans from the last child, which is drawn on top, so the topmost AuxiPost child is
        // returned.
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View one = getChildAt(i);
            if (one instanceof AuxiPost) {
                return one;
            }
        }
        return null;
    }

    // 取得最后端端口视图, 返回后端视图对象
    public View getBehindPort() {
        // Scans from the first child, giving the bottom-most AuxiPost child.
        for (int i = 0, s = getChildCount(); i < s; ++i) {
            View one = getChildAt(i);
            if (one instanceof AuxiPost) {
                return one;
            }
        }
        return null;
    }

    // 取得当前特定视图的索引
    public int getSpecialIndex(Object obj) {
        // Compares references against direct children only; the result uses the same child
        // numbering as the $b port.
        for (int i = 0, s = getChildCount(); i < s; ++i) {
            View one = getChildAt(i);
            if (one == obj) return i;
        }
        return -1;
    }

    // 取得指定的特殊视图端口, 不存在时返回null
    public View getSpecialPort(int index) {
        // A non-negative index counts AuxiPost children from the last child back, so 0 matches
        // getFrontPort; a negative index counts from the first child, so -1 matches getBehindPort.
        // Example: for children [A(port), X, B(port)], 0 gives B, 1 gives A, -1 gives A, -2 gives
        // B and 2 gives null.
        if (index >= 0) {
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View one = getChildAt(i);
                if (one instanceof AuxiPost) {
                    if (index == 0) return one;
                    --index;
                }
            }
        } else {
            for (int i = 0, s = getChildCount(); i < s; ++i) {
                View one = getChildAt(i);
                if (one instanceof AuxiPost) {
                    if (index == -1) return one;
                    ++index;
                }
            }
        }
        return null;
    }

    // 向最顶端端口发送消息并结束后续操作
    public void postToFront(String data, String point) {
        // Here point is handed on unchanged as the sub-point; it is not parsed as in post.
        View cur = getFrontPort();
        if (cur != null) {
            ((AuxiPost) cur).onMessage(cur, data, point);
        }
    }

    // 向最底端端口发送消息并结束后续操作
    public void postToBehind(String data, String point) {
        View cur = getBehindPort();
        if (cur != null) {
            ((AuxiPost) cur).onMessage(cur, data, point);
        }
    }

    // 向指定端口发送消息并结束后续操作
    public void postToSpecial(int index, String data, String point) {
        // Index rules are those of getSpecialPort; nothing is sent when no port matches.
        View cur = getSpecialPort(index);
        if (cur != null) {
            ((AuxiPost) cur).onMessage(cur, data, point);
        }
    }
}
