/*
 * Adapts the shared web view core to this app's settings and its error, download and input-device
 * behaviour. It reads a CoreInfo from the owning activity when it is built, then applies domain,
 * mixed-content, media and DOM storage settings in customize. Cores of three auxiliary view types
 * count as wide: they get zoom, a fixed viewport, a raised loadCount and a download prompt. When a
 * load of the home URL fails, the callback posts setErrorPage through TaskDispatcher, and a tap on
 * that page removes it and reloads the home URL. Methods reached through TaskReflex or EventReflex
 * are found by their string names, so renaming them breaks those paths.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.EasyReceivedError;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebCoreView;

public class MainCoreData extends WebCoreData {
    /**
     * Device summary shared by every instance. It is built on the first getShowData call and
     * reused after that, so input devices attached later are not reflected.
     */
    private static String showData;
    /**
     * Settings of the owning activity. It stays null when the no-argument constructor is used, and
     * each reader below checks for that.
     */
    private CoreInfo info;

    public MainCoreData() {
    }

    public MainCoreData(WebCoreView core) {
        super(core);
        this.info = core.main.getSetting();
    }

    @Override
    public WebCoreData createWebCoreData(WebCoreView core) {
        return new MainCoreData(core);
    }

    @Override
    public void customize(JsonModal jsonModal) {
        // A null modal counts as hasDomain true. The domain is registered only when info and its
        // web domain are both present.
        if (jsonModal != null ? jsonModal.optBoolean("hasDomain", true) : true) {
            if (!(this.info == null || this.info.getWebDomain() == null)) {
                this.core.regDomain(this.info.getWebDomain(), this.info.getWebRoot());
            }
        }
        int i = Build.VERSION.SDK_INT;
        if (i >= Build.VERSION_CODES.LOLLIPOP) {
            this.core.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (i >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.core.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        this.core.getSettings().setDomStorageEnabled(true);
        // Only wide cores raise loadCount and get the download prompt.
        if (isWide()) {
            this.core.loadCount = 1000;
            setDownload();
        }
        CoreInfo coreInfo = this.info;
        // The started_script message is sent to the core itself, and only for wide cores whose
        // settings are marked as console.
        if (coreInfo != null && coreInfo.isConsole() && isWide()) {
            this.core.onMessage(this.core, null, "started_script");
        }
    }

    @Override
    public boolean hasCache() {
        CoreInfo coreInfo = this.info;
        // Caching stays on when no settings are present, and turns off only when CoreInfo reports
        // no-cache.
        return coreInfo == null || !coreInfo.isNoCache();
    }

    private boolean isWide() {
        // Wide means the core is one of these three auxiliary view types. Every other core gets no
        // zoom, no viewport handling and no download prompt.
        if ((this.core instanceof AuxiThirdView) || (this.core instanceof AuxiWebInnerView) || (this.core instanceof AuxiWebRapidView)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasViewport() {
        // Besides answering, this call changes settings on wide cores: initial scale 100 and no
        // on-screen zoom controls.
        if (!isWide()) {
            return false;
        }
        this.core.setInitialScale(100);
        this.core.getSettings().setDisplayZoomControls(false);
        return true;
    }

    @Override
    public boolean hasZoom() {
        return isWide();
    }

    @Override
    public Intent getNotifyIntent() {
        return AssistUtil.createIntent(this.core.main);
    }

    @Override
    public boolean onReceivedError(EasyReceivedError easyReceivedError) {
        this.core.log.d("received error: " + easyReceivedError.toString(), Logger.LEVEL_ERROR);
        // The attached handler is cancelled before anything else, so the failed request is not
        // continued.
        if (easyReceivedError.handler != null) {
            easyReceivedError.handler.cancel();
        }
        // Failures for any URL other than homeUrl are logged and absorbed with no error page. The
        // page is shown when the error object or homeUrl is null, or when the failing URL is the
        // home URL.
        if (easyReceivedError.error != null && this.core.homeUrl != null && !this.core.homeUrl.equals(easyReceivedError.error.getUrl())) {
            return true;
        }
        // The page is built later through the dispatcher, calling setErrorPage by name with the
        // error's brief text.
        TaskDispatcher.post(new TaskReflex(this, "setErrorPage", new Class[]{String.class}, new Object[]{easyReceivedError.getBrief()}));
        return true;
    }

    public void setErrorPage(String str) {
        ViewGroup viewGroup = (ViewGroup) this.core.getScaledLayout(R.layout.view_network_error_page);
        viewGroup.setClickable(true);
        TextView textView = (TextView) viewGroup.findViewById(R.id.tv_text);
        textView.setOnClickListener(new EventReflex(this, "onErrorClick"));
        textView.setText(str);
        int dimensionPixelSize = this.core.getResources().getDimensionPixelSize(R.dimen.network_error_icon_height);
        int scaledSize = this.core.getScaledSize(65);
        int height = this.core.getHeight();
        // The icon is shrunk only when icon plus text space is taller than a laid-out view.
        // Example: icon 200px, scaled text space 80px, view height 250px gives 280 > 250, so the
        // icon width is multiplied by 250 divided by the icon's layout height. If the height were
        // 60 (< 80), the text would also lose its bottom margin and be centred.
        if (dimensionPixelSize + scaledSize > height && height > 0) {
            FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) viewGroup.getChildAt(0).getLayoutParams();
            float f = ((float) height) / ((float) iconParams.height);
            iconParams.width = (int) (f * ((float) iconParams.width));
            if (height < scaledSize) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                layoutParams.gravity = Gravity.CENTER;
            }
        }
        // Before layout the height is 0. In that case the page is sized by the base layout width
        // or SCREEN_WIDTH, with -1 (MATCH_PARENT) height, and is simply appended if that width is
        // also 0.
        if (height > 0) {
            AppUtil.addView(this.core, viewGroup, 0, 0, this.core.getWidth(), this.core.getHeight());
            return;
        }
        int width = this.core.main.baseLayout != null ? this.core.main.baseLayout.getWidth() : CoreActivity.SCREEN_WIDTH;
        if (width > 0) {
            AppUtil.addView(this.core, viewGroup, 0, 0, width, -1);
        } else {
            this.core.addView(viewGroup);
        }
    }

    public void onErrorClick(View view) {
        if (this.core.homeUrl != null) {
            WebCoreView webCore = this.core;
            // The clicked text view's parent is the error page root added by setErrorPage.
            // Removing it before loadUrl keeps a second failure from stacking pages.
            webCore.removeView((View) view.getParent());
            webCore.loadUrl(webCore.homeUrl);
        }
    }

    @Override
    public String getShowData() {
        if (showData == null) {
            JsonModal jsonModal = new JsonModal(false);
            // Only non-virtual devices are counted, and the name must also contain Mouse or
            // Keyboard. A device that matches the mouse test is never also checked as a keyboard.
            // The JSON holds only true flags, so a missing key means no such device.
            for (int deviceId : InputDevice.getDeviceIds()) {
                InputDevice inputDevice = InputDevice.getDevice(deviceId);
                if (!(inputDevice == null || inputDevice.isVirtual())) {
                    if ((inputDevice.getSources() & InputDevice.SOURCE_MOUSE) != 0 && inputDevice.getName().contains("Mouse")) {
                        this.core.log.d("mouse device: " + inputDevice, Logger.LEVEL_INFO);
                        jsonModal.put("hasMouse", Boolean.valueOf(true));
                    } else if ((inputDevice.getSources() & InputDevice.SOURCE_KEYBOARD) != 0 && inputDevice.getName().contains("Keyboard")) {
                        this.core.log.d("keyboard device: " + inputDevice, Logger.LEVEL_INFO);
                        jsonModal.put("hasKeyboard", Boolean.valueOf(true));
                    }
                }
            }
            showData = jsonModal.toString();
        }
        return showData;
    }

    private void setDownload() {
        this.core.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                MainCoreData.this.core.log.d("download start: " + url + ", " + mimetype + ", " + contentLength, Logger.LEVEL_INFO);
                // blob: URLs are logged but get no dialog.
                if (!url.startsWith("blob:")) {
                    confirm(url);
                }
            }

            // Called by name through EventReflex with the download URL and the pressed button.
            // Neutral copies the URL, positive opens the download, and any other button does
            // nothing.
            public void onClick(String url, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    AssistUtil.clipboard(MainCoreData.this.core.main, url);
                } else if (which != DialogInterface.BUTTON_POSITIVE) {
                } else {
                    try {
                        // Failures to open the download are logged and not rethrown, so the dialog
                        // callback cannot crash the view.
                        AppUtil.openDownload(MainCoreData.this.core.main, url);
                    } catch (Exception e) {
                        MainCoreData.this.core.log.d("open download error", e);
                    }
                }
            }

            private void confirm(String url) {
                EventReflex eventReflex = new EventReflex(this, "onClick", String.class, url);
                // All three buttons share one EventReflex, so every choice ends in onClick with
                // this URL.
                AssistUtil.buildDialog(MainCoreData.this.core.main).setTitle(MainCoreData.this.core.getTitle()).setMessage(url).setNeutralButton("拷贝", eventReflex).setNegativeButton("取消", eventReflex).setPositiveButton("下载", eventReflex).show();
            }
        });
    }
}
