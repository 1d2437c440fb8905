/*
 * Configures X5 web views for this app and handles their load errors and downloads. A no-argument
 * instance acts as a factory: createWebCoreData binds a new instance to a view and reads its
 * settings from that view's activity. customize applies the domain, media and storage settings.
 * Views of the AuxiThirdView type count as "wide" and also get a download dialog, fixed scaling
 * and zoom. Load errors are shown on the UI thread as an overlay page whose text reloads the home
 * URL when tapped.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.DownloadListener;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.view.x5.AuxiThirdView;
import com.elleno.util.AppUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.webview.EasyReceivedError;
import com.elleno.webview.WebCoreData;
import com.elleno.webview.WebX5View;

public class X5CoreData extends WebCoreData {

    /**
     * Activity settings read when the instance is bound; the no-argument constructor leaves it
     * null.
     */
    private CoreInfo info;
    
    public X5CoreData() { }
    
    public X5CoreData(WebX5View core) {
        super(core);
        info = this.core.main.getSetting();
    }
    
    @Override
    public WebCoreData createWebCoreData(WebX5View core) {
        return new X5CoreData(core);
    }

    @Override
    public void customize(JsonModal setting) {
        // A null setting counts as hasDomain true, so the domain is registered unless the setting
        // turns it off.
        if(setting == null || setting.optBoolean("hasDomain", true)) {
            if(info.getWebDomain() != null) {
                core.regDomain(info.getWebDomain(), info.getWebRoot());
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            core.getSettings().setMixedContentMode(0);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            core.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        core.getSettings().setDomStorageEnabled(true);
        if(isWide()) {
            // Only wide views get a load count of 1000 and the download dialog.
            core.loadCount = 1000;
            setDownload();
        }
        if(info != null && info.isConsole() && isWide()) {
            core.onMessage(core, null, "started_script");
        }
    }

    @Override
    public boolean hasCache() {
        return !info.isNoCache();
    }

    private boolean isWide() {
        return (core instanceof AuxiThirdView);
    }
    @Override
    public boolean hasViewport() {
        // Sets an initial scale of 100 and hides the zoom buttons before reporting that a viewport
        // is used.
        if(isWide()) {
            core.setInitialScale(100);
            core.getSettings().setDisplayZoomControls(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasZoom() {
        return isWide();
    }

    @Override
    public String getProxyAuxi() {
        return X5WebView.class.getSimpleName();
    }

    @Override
    public Intent getNotifyIntent() {
        return AssistUtil.createIntent(core.main);
    }

    //==============================================================================================
    //检查服务端资源错误
    @Override
    public boolean onReceivedError(EasyReceivedError error) {
        core.log.d("received error: " + error.toString(), Logger.LEVEL_ERROR);
        // Cancels the pending request when a handler is attached, then builds the error page later
        // through TaskDispatcher.
        if(error.handler != null) error.handler.cancel();
        // Reflection looks up setErrorPage by name with a single String parameter, so renaming it
        // or changing its signature breaks this call.
        TaskDispatcher.post(new TaskReflex(this, "setErrorPage", new Class[]{String.class}, new Object[]{error.getBrief()}));
        return true;
    }
    public void setErrorPage(String text) {
        ViewGroup vp = (ViewGroup) core.getScaledLayout(R.layout.view_network_error_page);
        TextView tv = (TextView) vp.findViewById(R.id.tv_text);
        tv.setOnClickListener(new EventReflex(this, "onErrorClick"));
        tv.setText(text);
        //适当缩小
        int minh = core.getResources().getDimensionPixelSize(R.dimen.network_error_icon_height) + core.getScaledSize(65);
        int ch = core.getHeight();
        // Example: a view height of 300 with a first child 400 high gives r = 0.75, so a 200-wide
        // child becomes 150 wide.
        if(minh > ch && ch > 0) {
            View cv = vp.getChildAt(0);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cv.getLayoutParams();
            float r =  ((float) ch) / lp.height;
            lp.width = (int) ( lp.width * r );
        }
        // Once the view has a height, the page covers it exactly. Before that, it uses the base
        // layout width or the screen width with height -1, or a plain addView when no width is
        // known.
        if(ch > 0) {
            AppUtil.addView(core, vp, 0, 0, core.getWidth(), core.getHeight());
        } else {
            int w = core.main.baseLayout != null ?
                    core.main.baseLayout.getWidth():CoreActivity.SCREEN_WIDTH;
            if(w > 0) {
                AppUtil.addView(core, vp, 0, 0, w, -1);
            } else {
                core.addView(vp);
            }
        }
    }
    /**
     * Called by reflection when the error text is tapped. It removes the text's parent from the
     * web view and reloads homeUrl, and does nothing if no home URL is set.
     */
    public void onErrorClick(View btn) {
        if(core.homeUrl != null) {
            View vp = (View) btn.getParent();
            core.removeView(vp);
            core.loadUrl(core.homeUrl);
        }
    }

    //==============================================================================================
    //为x5设置一个下载响应
    private void setDownload() {
        core.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                core.log.d("download start: " + url + ", " + mimetype + ", " + contentLength, Logger.LEVEL_INFO);
                // blob: URLs are logged but get no dialog.
                if(url.startsWith("blob:")) {
                    return;
                }
                confirm(url);
            }
            // Every dialog button routes here with the URL. Neutral copies the URL, positive opens
            // the download, and negative does nothing.
            public void onClick(String url, int which) {
                if(which == DialogInterface.BUTTON_NEUTRAL) {
                    AssistUtil.clipboard(core.main, url);
                } else if(which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        AppUtil.openDownload(core.main, url);
                    } catch (Exception e) {
                        // A failure to open the download is only logged, so the dialog closes
                        // without further feedback.
                        core.log.d("open download error", e);
                    }
                }
            }
            private void confirm(String url) {
                // A single reflex handles all three buttons, calling onClick with the URL and the
                // button that was pressed.
                EventReflex reflex = new EventReflex(this, "onClick", String.class, url);
                AssistUtil.buildDialog(core.main).setTitle(core.getTitle()).setMessage(url)
                        .setNeutralButton("拷贝", reflex)
                        .setNegativeButton("取消", reflex)
                        .setPositiveButton("下载", reflex).show();
            }
        });
    }
}
