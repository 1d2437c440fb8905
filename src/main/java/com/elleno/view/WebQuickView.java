/*
 * A root web view that loads its home URL when shown and reports itself shown only after loading
 * has finished. Page start, page finish and progress callbacks drive an optional progress view and
 * temporary image blocking. An initial script is evaluated at every page finish. Quick gestures go
 * back or forward in history, or close the activity.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WebQuickView extends WebRootView {
    private int blockImage;
    private String initialScript;
    private ProgressView progView;

    public WebQuickView(Context context) {
        super(context);
    }

    public WebQuickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebQuickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void destroy() {
        super.destroy();
        log.d("quick view is destroyed: " + this.homeUrl);
    }

    @Override
    public void onShowed(int screenWidth, int screenHeight) {
        // Loads the URL instead of calling super. The superclass show runs from onLoaded with the
        // current size.
        this.loadUrl(homeUrl);
    }

    @Override
    public void onLoaded() {
        super.onShowed(this.getWidth(), this.getHeight());
    }

    @Override
    public void onStarted() {
        // Any nonzero blockImage blocks network images at page start, but only a positive value
        // unblocks them at finish, so a negative value keeps images blocked.
        if (blockImage != 0) {
            this.getSettings().setBlockNetworkImage(true);
        }
        if (progView != null) {
            // Attaches the progress view here when createQuick could not, because no top parent
            // existed then.
            if (progView.getParent() == null) {
                if (main.baseLayout != null && main.baseLayout.getTopParent() != null) {
                    FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    main.baseLayout.addTopView(progView, prm);
                }
            }
            if (progView.getVisibility() != VISIBLE) {
                progView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onFinished() {
        // Runs on every finished page, not just the first.
        if (initialScript != null) {
            evalJavascript(initialScript);
        }
        if (blockImage > 0) {
            this.getSettings().setBlockNetworkImage(false);
        }
        if (progView != null && progView.getVisibility() == VISIBLE) {
            progView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (progView != null) {
            progView.setProgress(progress);
            progView.invalidate();
        }
    }

    @Override
    public boolean onQuickGesture(int direct) {
        // Direction 3 at horizontal scroll 0 goes back in history, or finishes the activity when
        // there is no history. Direction 1 goes forward only in strict mode. All other cases
        // return false so the caller can handle them.
        if (direct == 3) {
            if (this.getScrollX() == 0) {
                if (this.canGoBack()) {
                    this.goBack();
                } else {
                    main.finish();
                }
                return true;
            }
        } else if (direct == 1 && isStrictMode()) {
            if (this.canGoForward()) {
                this.goForward();
                return true;
            }
        }
        return false;
    }

    public ProgressView getProgView() {
        return this.progView;
    }
    public void setProgView(ProgressView progView) {
        this.progView = progView;
    }

    public int getBlockImage() {
        return blockImage;
    }
    public void setBlockImage(int blockImage) {
        this.blockImage = blockImage;
    }

    public String getInitialScript() {
        return this.initialScript;
    }
    public void setInitialScript(String initialScript) {
        this.initialScript = initialScript;
    }

}
