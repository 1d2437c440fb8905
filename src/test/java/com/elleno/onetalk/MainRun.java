/*
 * Static helpers only, with no state of their own apart from the shadow's script list. prepare
 * resets the app's static state and sets preferences, permissions and Wi-Fi, and must run before
 * an activity is built. runUntil advances the main looper in 50 ms steps with short real sleeps,
 * so that worker threads progress too; script and the tests' dialog and page waits are built on
 * it. NewProcess wraps each test with releaseLink and a reset of AppPending's hold, and the view
 * helpers read dialogs and view trees after the looper has run.
 */
package com.elleno.onetalk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AppPending;
import com.elleno.onetalk.util.StateReport;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in Robolectric as a user and the system would: points it at the stand-in, grants
 * the start permissions, lets the main looper and the worker threads run, answers dialogs, and
 * reads the screen. Used by the start launcher and the tests.
 */
public final class MainRun {
    private MainRun() {
    }

    /**
     * Robolectric's WebView loads nothing. With this shadow every page load succeeds at once (the
     * client gets started, progress and finished), as a WebView reports a page the server served.
     * Scripts are not run, but each one the app evaluates is kept (see scripts).
     */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * One list per web view, since each view gets its own shadow; scripts() reaches it through
         * Shadow.extract.
         */
        private final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // javascript: URLs run a script rather than load a page, so they get no page
            // callbacks.
            if (!url.startsWith("javascript:")) performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The scripts the app evaluated in the web view, in order (other callbacks may come between a test's own). */
    public static List<String> scripts(WebView web) {
        // The cast fails unless LoadedWebView, or a subclass such as a test's own shadow, is the
        // active shadow of WebView for the test.
        return ((LoadedWebView) Shadow.extract(web)).scripts;
    }

    /** The last script evaluated in the web view that starts with prefix and holds text, once one is; else null. */
    public static String script(WebView web, String prefix, String text, long timeoutMillis) throws InterruptedException {
        String[] found = new String[1];
        runUntil(() -> {
            for (String script : scripts(web)) {
                // The loop does not stop at the first match, so the last matching script wins.
                if (script.startsWith(prefix) && script.contains(text)) found[0] = script;
            }
            return found[0] != null;
        }, timeoutMillis);
        // Null when the wait timed out with no match.
        return found[0];
    }

    /**
     * Each test as a process of its own (a rule: {@code @Rule public final MainRun.NewProcess process = ...}):
     * Robolectric keeps the classes, so the chat link and the hold on notices (AppPending) an earlier test's app
     * left are dropped before, as a new process starts without them (else the sign-in goes on over the earlier
     * user's link and notices are held back for a minute), and the test's chat link is closed after, as its
     * process's end would close it (both once a start of it has ended, see releaseLink).
     */
    public static class NewProcess extends ExternalResource {
        @Override
        protected void before() {
            releaseLink();
            // AppPending's lock is a private static field, so it is cleared by reflection.
            ReflectionHelpers.setStaticField(AppPending.class, "lock", false);
            AppPending.resetLockExpired();
        }

        @Override
        protected void after() {
            releaseLink();
        }
    }

    /**
     * The chat link released, once a start of it still running has ended: else that start would skip the next one
     * (a test's own), and a release under it can come while it forces a connect still in progress down, which Paho
     * only marks to close afterwards, and then skips that disconnect's shutdown: the client's threads stay for the
     * rest of the run. A start runs up to 35 s: its connect waits 5 s, and a connect still in progress that it meets
     * (one an earlier start gave up waiting for) it forces down in up to 15 s to quiesce and 15 s to disconnect.
     */
    public static void releaseLink() {
        // 40 s covers the 35 s a start can run, with some margin.
        long end = System.currentTimeMillis() + 40000;
        // Polls the private static MQTT_LOCK every 20 ms; the release runs only once it reads
        // false.
        while ((boolean) ReflectionHelpers.getStaticField(MqttUtil.class, "MQTT_LOCK")) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("a chat link start did not end");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure rather than releasing under a start that
                // is still running.
                throw new IllegalStateException(e);
            }
        }
        MqttUtil.release();
    }

    /**
     * The server_url setting (non-release builds read it), the feedback service's service_url and service_url2, the permissions the start asks for, and
     * Wi-Fi (a non-release build fetches its config only there).
     * The app's static state (page stack, cached preferences, chat link, state report) is cleared first: Robolectric gives
     * each test a new application but keeps the classes.
     */
    public static void prepare(String checkUrl) {
        // Setting the system property onetalk.log sends Robolectric's log to standard output.
        if (System.getProperty("onetalk.log") != null) ShadowLog.stream = System.out;
        CoreActivity.release();
        // a chat link left by an earlier test would keep its user
        releaseLink();
        Application app = RuntimeEnvironment.getApplication();
        // a state upload an earlier test's app left running holds the report's lock (StateReport.lastMillis) and may
        // never end: Robolectric's reset at that test's end drops the preferences write its commit queued (QueuedWork),
        // and each later sign-in would block on the lock in StateReport.countInstall; a new process starts without it
        StateReport.close(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes the values before the activity can read them. Both service URLs are the
        // check URL with every /check removed, so a URL ending in /check gives its base.
        app.getSharedPreferences(app.getString(R.string.file_main_prefs), Context.MODE_PRIVATE)
                .edit().putString("server_url", checkUrl)
                .putString("service_url", checkUrl.replace("/check", ""))
                .putString("service_url2", checkUrl.replace("/check", "")).commit();
        // Wi-Fi is set both as the network of its type and as the active network, so either lookup
        // sees a connected Wi-Fi network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Runs the main looper (its clock too) while the worker threads work, until cond holds. */
    public static boolean runUntil(BooleanSupplier cond, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock 50 ms ahead and runs the tasks due in that time;
            // the real 20 ms sleep below gives worker threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last check at the deadline, so a condition met during the final sleep still counts.
        return cond.getAsBoolean();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the dialog on screen (android.R.id.button1 positive, button2 negative). */
    public static void tap(int buttonId) {
        // With no dialog on screen, the lookup fails with a NullPointerException.
        View button = dialog().findViewById(buttonId);
        if (button == null) throw new IllegalStateException("no such button on the dialog");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    /** The texts of the visible text views, one a line, in drawing order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        texts(view, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree; empty texts add no line.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) sb.append(text).append('\n');
        } else if (view instanceof WebView) {
            String url = ((WebView) view).getUrl();
            // A web view's content is not made of text views, so it appears as its URL instead.
            if (url != null) sb.append("[web page ").append(url).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
        }
    }

    /** The first view of that type in the view's tree (the view itself included), depth first, or null. */
    public static <T> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a match at the root wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view as drawn (needs the native graphics mode), as a PNG file. */
    public static void screenshot(View view, File file) throws Exception {
        // createBitmap throws for a zero width or height, so the view must have been laid out
        // first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = file.getAbsoluteFile().getParentFile();
        // Missing parent directories are created first so the stream can open the file.
        if (dir != null) dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
