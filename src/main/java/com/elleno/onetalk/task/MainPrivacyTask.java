/*
 * Shows a privacy-agreement dialog that cannot be cancelled, with its body in a WebView loaded
 * from a bundled HTML asset. On agreement it records consent and passes control to the activity's
 * timeline. run builds the dialog. onClick either finishes the activity or calls nextTask.
 * nextTask stores the flag that hasPrivacy reads back, starts the sensitive-event and UM services,
 * then picks the grant or check step.
 */
package com.elleno.onetalk.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.stat.UMUtil;
import com.elleno.util.DataUtil;

import java.io.InputStream;

public class MainPrivacyTask implements Runnable, DialogInterface.OnClickListener, View.OnLongClickListener {
    public MainPrivacyTask(MainActivity main) {
        this.main = main;
    }

    private MainActivity main;

    @Override
    public void run() {
        Context context = AssistUtil.newCompactTheme(main);
        AssistUtil.newCompactBuilder(context).setTitle("隐私协议")
                .setView(wrapPage(context))
                .setPositiveButton("同意", this)
                .setNegativeButton("不同意并退出", this)
                .setCancelable(false).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button reaches the else branch, because the dialog itself cannot be
        // cancelled.
        if (which == DialogInterface.BUTTON_POSITIVE) nextTask(); else main.finish();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        return true;
    }

    private FrameLayout wrapPage(Context context) {
        FrameLayout frame = new FrameLayout(context);
        // The WebView is built on the activity, unlike the frame, which uses the themed context.
        WebView web = new WebView(main);
        web.setOnLongClickListener(this);
        web.setWebViewClient(new WebViewClient() {
            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs ending in "agree" are intercepted and replaced by the page from
                // getAgreeUrl(3); all others get the default handling.
                if ( !url.endsWith("agree")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                view.loadUrl(AssistUtil.getAgreeUrl(3));
                return true;
            }
        });
        String fail = "http://privacy.example/android/fail.html";
        try {
            String privacy = context.getString(R.string.asset_user_privacy);
            AssetManager mgr = context.getAssets();
            // If the asset can't be opened or read, the exception is swallowed and the WebView is
            // left empty.
            InputStream in = mgr.open(privacy);
            String html = DataUtil.readText(in);
            String agreement = "http://privacy.example/android/user-privacy.html";
            // The base URL gives the asset HTML a web origin for relative links, and the fail URL
            // is recorded as its history entry.
            web.loadDataWithBaseURL(agreement, html, "text/html","utf-8", fail);
        } catch (Exception e) { }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frame.addView(web, params); return frame;
    }

    private void nextTask() {
        // Consent is not stored when the activity is closing or has no timeline.
        if (main.isFinishing() || main.getTimeline() == null) return;
        setPrivacy(main, true);
        startSensitive(main.getApplication());
        if (isAllowUM(main)) startUM(main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later, missing runtime grants route the timeline to onGrant instead
            // of onCheck.
            if ( !MainGrantTask.isSafe(main)) {
                main.getTimeline().onGrant(); return;
            }
        }
        main.getTimeline().onCheck();
    }

    public static void setPrivacy(CoreActivity main, boolean agree) {
        SharedPreferences.Editor edit = main.getMainEdit();
        edit.putBoolean("privacy_show", agree );
        // commit writes synchronously, so hasPrivacy sees the new value immediately.
        edit.commit();
    }

    public static boolean hasPrivacy(Context context) {
        SharedPreferences pref = CoreActivity.getAppMainPref(context);
        // Reports false until setPrivacy has stored true.
        return pref.getBoolean("privacy_show", false);
    }

    public static boolean isAllowUM(CoreActivity main) {
        return true;
    }

    public static void startUM(CoreActivity main) {
        String key = AssistUtil.getMetaData(main, "um.appid");
        // Without a "um.appid" meta-data entry, UM is not started.
        if (key == null) return;
        UMUtil.start(main, key);
    }

    public static void startSensitive(Context context) {
        XGEvent event = new XGEvent();
        XGEvent.startXG(context, event);
    }
}
