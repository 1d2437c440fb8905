/*
 * Shows a single modal dialog with a horizontal progress bar and a percent label while a file
 * grows toward an expected size. The static show, setProgress and close methods act on the one
 * INSTANCE, and a second show is ignored while one is active. start posts showProgress, which
 * creates the dialog, and then a task that runs every second, compares src.length() with size and
 * updates the bar. That task dismisses the helper once the activity or dialog is gone or the
 * inputs are unusable. All view changes are posted through TaskDispatcher, and the screen is kept
 * on while the dialog is visible.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.view.tv.PlusAlertDialog;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreMock;
import com.zhihu.matisse.R;

import java.io.File;

public class PlusProgressHelper {
    /**
     * The one active helper; null means none is active. show sets it and dismissProgress clears
     * it.
     */
    private static PlusProgressHelper INSTANCE;

    /**
     * src is the file being watched, and size is the byte count it is compared against to compute
     * the percentage.
     */
    private File src;
    private long size;

    private CoreActivity main;
    private PlusAlertDialog mProgressDialog;
    private View mProgressView;

    private PlusProgressHelper(File src, long size) {
        this.src = src;
        this.size = size;
    }
    public static void show(File src, long size) {
        if (INSTANCE != null)
            return;

        INSTANCE = new PlusProgressHelper(src, size);
        INSTANCE.start();
    }
    /**
     * Callers can set a value directly, alongside the once-per-second check; both paths go through
     * updateProgress. Does nothing when no helper is active.
     */
    public static void setProgress(int percent) {
        if (INSTANCE != null) {
            INSTANCE.updateProgress(percent);
        }
    }
    public static void close() {
        if (INSTANCE != null) {
            INSTANCE.dismissProgress();
        }
    }

    private void start() {
        if (mProgressDialog != null)
            return;

        showProgress();
        // If showProgress found no activity, mProgressDialog stays null, so the first check
        // dismisses the helper instead of updating the bar.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                boolean isDestroy = (main == null || main.isFinishing());
                if (mProgressDialog == null || mProgressView == null) isDestroy = true;
                // A size of zero is treated as finished, which also keeps the division below from
                // dividing by zero.
                if (src == null || size == 0) isDestroy = true;
                if (isDestroy) {
                    dismissProgress();
                    return;
                }

                // The fraction is floored to a whole percent, e.g. 5,000,000 of 20,000,000 bytes
                // gives 0.25 and then 25. A file larger than size gives a value above 100, and the
                // label shows that number.
                double percent = src.length() / (size * 1.0);
                updateProgress((int) Math.floor(percent * 100));
                // Reposts this same Runnable, so the check repeats every second until one of the
                // stop conditions holds.
                TaskDispatcher.post(this, 1000);
            }
        }, 1000);
    }

    /**
     * The dialog cannot be cancelled, so only dismissProgress removes it. If
     * CoreActivity.getActivity(-1) returns null, no dialog is created.
     */
    private void showProgress() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null)
                    return;

                main = CoreActivity.getActivity(-1);
                if (main == null)
                    return;

                mProgressView = createProgressView(main);
                mProgressDialog = AssistUtil.buildDialog(main)
                        .setCancelable(false)
                        .setView(mProgressView)
                        .show();
                keepScreen(mProgressDialog.getWindow(), true);
            }
        });
    }
    /**
     * The bar must remain child 0 and the label child 1, because updateProgress finds them by
     * index.
     */
    private View createProgressView(Context context) {
        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = WebCoreMock.getGlobalSize(12);
        rootView.setPadding(padding, 0, padding, 0);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        Drawable rawDrawable = ContextCompat.getDrawable(context, R.drawable.upload_progress);
        // When the drawable is a layer list, every layer's height is set to 14 scaled units; any
        // other drawable is used unchanged.
        if (rawDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) rawDrawable;
            int newHeight = WebCoreMock.getGlobalSize(14);
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                layerDrawable.setLayerHeight(i, newHeight);
            }
            progressBar.setProgressDrawable(layerDrawable);
        } else {
            progressBar.setProgressDrawable(rawDrawable);
        }

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                WebCoreMock.getGlobalSize(340),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = WebCoreMock.getGlobalSize(4);
        lp1.rightMargin = padding;
        rootView.addView(progressBar, lp1);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        textView.setText("0%");

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                WebCoreMock.getGlobalSize(48),
                WebCoreMock.getGlobalSize(24));
        rootView.addView(textView, lp2);
        return rootView;
    }
    /**
     * Returns without effect once dismissProgress has cleared mProgressView.
     */
    private void updateProgress(final int progress) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressView == null)
                    return;

                ViewGroup viewGroup = (ViewGroup) mProgressView;
                ProgressBar progressBar = (ProgressBar) viewGroup.getChildAt(0);
                progressBar.setProgress(progress);

                TextView textView = (TextView) viewGroup.getChildAt(1);
                textView.setText(String.valueOf(progress) + "%");
            }
        });
    }
    /**
     * INSTANCE, if still this helper, is cleared at once, but the dialog is dismissed only when the
     * posted task runs. A new show() may therefore start before the old dialog is gone.
     */
    private void dismissProgress() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    keepScreen(mProgressDialog.getWindow(), false);
                    mProgressDialog.dismiss();
                    // Clearing the dialog also ends the repeating check: its next run sees null
                    // and calls dismissProgress again, which only repeats this cleanup.
                    mProgressDialog = null;
                }
                if (mProgressView != null) {
                    mProgressView = null;
                }
            }
        });
        if (INSTANCE == this)
            INSTANCE = null;
    }
    /**
     * A null window is ignored; otherwise the keep-screen-on flag is added or removed.
     */
    private void keepScreen(Window window, boolean isKeep) {
        if (window == null)
            return;

        if (isKeep) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
