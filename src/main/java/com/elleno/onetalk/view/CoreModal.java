/*
 * Wraps one handle, a WebCoreView, FixCoreView or BaseLayout, and routes each request to whichever
 * of those it holds. getBase and getMain reach the layout or activity through the handle's main
 * field. Density, scaled-size, dimension and layout-inflation calls go to the WebCoreView when the
 * handle is one and to WebCoreMock's global versions otherwise, so callers work the same for web
 * and native screens. getWeb searches outward through parent activities' layouts for a web view.
 * The final else branches cast without a check, so the handle must be one of the three types.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.view.ViewGroup;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.view.AuxiModal;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

public class CoreModal {

    /**
     * Set once in the constructor; every method branches on its runtime type.
     */
    protected Object handle; // WebCore|FixView|BaseLayout

    public CoreModal(Object handle) {
        this.handle = handle;
    }

    /**
     * 获取Web数据核心视图，无论有无均可获取，需要自行决定动作
     * 当前可能来自:
     * 1) WebView,
     * 2) FixView,
     * 3) Activity,
     * 4) BaseView,
     *
     * @return WebCoreView
     */
    public WebCoreView getWeb() {
        if(handle instanceof WebCoreView) return ((WebCoreView) handle);
        // 是从BaseLayout延展的层铺
        BaseLayout lastBase = getBase();
        // Starts with port 0 of this handle's own layout.
        WebCoreView core = lastBase.getWebPort(0);
        // Each round moves up one activity through main.parent.baseLayout, stopping at the first
        // non-null web view or when the current activity has no parent.
        while (true) { // BaseLayout内的递归查找
            if(core != null || lastBase.main.parent == null) break;
            lastBase = lastBase.main.parent.baseLayout;
            // A parent activity without a base layout ends the search at the activity returned by
            // CoreActivity.getActivity(0), using its active layer; core can still end up null.
            if(lastBase == null) {
                // 顶级就是当前Activity的前级PORT=0的视图
                CoreActivity main = CoreActivity.getActivity(0);
                if(main != null && main.baseLayout != null) {
                    core = main.baseLayout.getWebPort(main.activeLayer);
                }
                break;
            } else {
                // Parent layouts are searched at their activity's active layer, not at port 0.
                core = lastBase.getWebPort(lastBase.main.activeLayer);
            }
        }
        // 返回查找到的WebCore视图
        return core;
    }

    /**
     * 获取Fix原生层影子对象，如果不是原生层则出错
     *
     * @return FixCoreView
     */
    public FixCoreView getFix() {
        if(handle instanceof FixCoreView) return ((FixCoreView)handle);
        // 从BaseLayout获取的，则返回Fix视图
        BaseLayout layout = getBase();
        // For a non-fix handle the front port of the layout must be a FixCoreView, or the cast
        // throws ClassCastException.
        View v = layout.getFrontPort();
        return (FixCoreView)v;
    }

    /**
     * 获取层前端数据视图
     *
     * @return View
     */
    public View getFront() {
        if(handle instanceof BaseLayout) {
            return ((BaseLayout)handle).getFrontPort();
        } else {
            // Any handle that is not a BaseLayout is itself the front view.
            return (View) handle;
        }
    }

    /**
     * 获取基础视图
     *
     * @return BaseLayout
     */
    public BaseLayout getBase() {
        if(handle instanceof BaseLayout) {
            return ((BaseLayout)handle);
        }
        else if(handle instanceof WebCoreView) {
            // Web and fix handles reach their layout through the activity they belong to.
            return ((WebCoreView)handle).main.getBaseLayout();
        } else {
            return ((FixCoreView)handle).main.getBaseLayout();
        }
    }

    /**
     * 获取所在活动界面
     *
     * @return CoreActivity
     */
    public CoreActivity getMain() {
        if(handle instanceof BaseLayout) {
            return ((BaseLayout)handle).main;
        }
        else if(handle instanceof WebCoreView) {
            return ((WebCoreView)handle).main;
        }
        else return ((FixCoreView)handle).main;
    }

    /**
     * 获取设备分辨率密度
     *
     * @return 当前设备密度
     */
    public float getDensity() {
        // Only a web view carries its own density; other handles use the global value.
        if(handle instanceof WebCoreView) {
            return ((WebCoreView)handle).getDensity();
        } else {
            return WebCoreMock.getGlobal();
        }
    }

    /**
     * 获取当前分辨率对应尺寸
     *
     * @param size 目标尺寸
     * @return 适配后的尺寸
     */
    public int getScaledSize(int size) {
        if(handle instanceof WebCoreView) {
            return ((WebCoreView)handle).getScaledSize(size);
        } else {
            return WebCoreMock.getGlobalSize(size);
        }
    }

    /**
     * 获取当前分辨率对应尺寸
     *
     * @param size 目标尺寸
     * @param base 基础值
     * @param extIfZero 为零时的扩展处理
     * @return 适配后的尺寸
     */
    public int getScaledSize(int size, int base, boolean extIfZero) {
        if(handle instanceof WebCoreView) {
            return ((WebCoreView)handle).getScaledSize(size, base, extIfZero);
        } else {
            return WebCoreMock.getGlobalSize(size, base, extIfZero);
        }
    }

    /**
     * 获取Dimension（依赖R），可适应WebView，其它界面请通用自行构建
     *
     * @param id 资源ID
     * @return 缩放尺度后的尺寸
     */
    public float getScaledDimension(int id) {
        if(handle instanceof WebCoreView) {
            return ((WebCoreView)handle).getScaledDimension(id);
        } else {
            // The non-web path needs the owning activity, found through getMain, to read
            // resources.
            return WebCoreMock.getGlobalDimension(getMain(), id);
        }
    }

    /**
     * 获取比例布局放在设备上的布局
     *
     * @param layout 自适应资源布局
     * @return 裁剪后的布局实例
     */
    public View getScaledLayout(int layout) {
        if(handle instanceof WebCoreView) {
            return ((WebCoreView)handle).getScaledLayout(layout);
        } else {
            return WebCoreMock.trim(getMain(), layout);
        }
    }

    /**
     * 获取比例布局放在设备上的布局
     *
     * @param layout 自适应资源布局
     * @param attachRoot 布局父视图
     * @return 裁剪后的布局实例
     */
    public View getScaledLayout(int layout, ViewGroup attachRoot) {
        if(handle instanceof WebCoreView) {
            return ((WebCoreView)handle).getScaledLayout(layout, attachRoot);
        } else {
            return WebCoreMock.trim(getMain(), layout, attachRoot);
        }
    }

    /**
     * Post Message to Front
     *
     * @param data Argument
     * @param target Message Callback
     */
    public void post(String data, String target) {
        // data is inserted as-is into a call target(data), so it must already be a valid
        // JavaScript expression; target "onResult" and data {"ok":1} give onResult({"ok":1}).
        if(handle instanceof WebCoreView) {
            // Send Message to JS Callback as target(data)
            ((WebCoreView)handle).evalJavascript(String.format("%s(%s)", target, data));
        }
        else if(handle instanceof FixCoreView) {
            FixCoreView view = (FixCoreView) handle;
            // The native view receives itself as the first argument.
            view.onMessage(view, data, target);
        } else {
            // Any remaining handle is taken as a BaseLayout, which forwards the message to its
            // front view.
            BaseLayout base = (BaseLayout)handle;
            base.postToFront(data, target);
        }

    }

    /**
     * 推送到前级新打开的界面
     *
     * @param data Argument
     * @param target Message Callback
     */
    public void postToLayer(String data, String target) {
        // Unlike post, which goes to this handle's own view, delivery here is left to AuxiModal
        // with the owning activity.
        CoreActivity main = getMain();
        AuxiModal.postToLayer(main, data, target);
    }

    // 判断是否来自WebView
    public boolean fromWeb() {
        // These instanceof tests match the branches in the accessors, so callers can check one
        // before calling getWeb or getFix.
        if(handle instanceof WebCoreView) return true;
        return false;
    }
    // 判断是否来自FixView
    public boolean fromFix() {
        if(handle instanceof FixCoreView) return true;
        return false;
    }
    // 判断是否来自BaseView
    public boolean fromBase() {
        if(handle instanceof BaseLayout) return true;
        return false;
    }
}
