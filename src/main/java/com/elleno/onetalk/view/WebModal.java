/*
 * Wraps a handle that is either a web view or a layout, and sends calls to whichever web view type
 * it holds. create searches for a web view starting at the given layout and climbing through
 * parent activities. If none is found, the layout itself becomes the handle, and calls that need a
 * web view fall back to defaults.
 */
package com.elleno.onetalk.view;

import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5View;

public class WebModal extends CoreModal {
    public WebModal(Object handle) {
        super(handle);
    }

    @Override
    public CoreActivity getMain() {
        // X5 views carry their own activity; other handles use the base lookup.
        if(handle instanceof WebX5View) {
            return ((WebX5View) handle).main;
        }
        return super.getMain();
    }

    public void evalJavascript(String func) {
        // The two type checks are independent, so the script runs on whichever web view type the
        // handle is.
        if(handle instanceof WebCoreView) {
            ((WebCoreView) handle).evalJavascript(func);
        }
        if(handle instanceof WebX5View) {
            ((WebX5View) handle).evalJavascript(func);
        }
    }
    
    public boolean fromX5() {
        return handle instanceof WebX5View;
    }
    
    /**
     * The handle must be a View here; the size reported is the web view's or the fallback
     * layout's.
     */
    public int getWidth() {
        return ((View) handle).getWidth();
    }
    public int getHeight() {
        return ((View) handle).getHeight();
    }
    public String getAbsoluteUrl(String path) {
        if(handle instanceof WebX5View) {
            return ((WebX5View) handle).getAbsoluteUrl(path);
        }
        if(handle instanceof WebCoreView) {
            return ((WebCoreView) handle).getAbsoluteUrl(path);
        }
        // Handles that are not web views return the path unchanged.
        return path;
    }
    /**
     * Returns the web port at the given index, or null.
     */
    private static Object getWeb(BaseLayout layout, int index) {
        WebCoreView web = layout.getWebPort(index);
        if(web != null) return web;
        if((Object) web instanceof WebX5View) return web;
        return null;
    }
    public static Object getWeb(BaseLayout layout) {
        // The first layout is checked at port 0; parent layouts are checked at their activity's
        // active layer.
        Object web = getWeb(layout, 0);
        while (web == null) {
            // Stops at the root activity or at a parent without a base layout, returning null.
            if(layout.main.parent == null) break;
            layout = layout.main.parent.baseLayout;
            if(layout == null) break;
            web = getWeb(layout, layout.main.activeLayer);
        }
        return web;
    }
    public static WebModal create(BaseLayout layout) {
        Object web = getWeb(layout);
        return new WebModal(web != null ? web : layout);
    }
}
