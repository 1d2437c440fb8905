package com.elleno.onetalk;

import android.app.Activity;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program: the backend stand-in, then MainApplication and MainActivity in Robolectric
 * with the server_url setting pointed at the stand-in. The start runs as on a phone (the consent
 * is accepted, the permissions are granted, the config check and the device registration go to
 * the stand-in) up to the login screen; then prints the texts on screen and writes the window as
 * a PNG (the first argument, default target/start.png). -Donetalk.log=1 prints the app's log (MainRun.prepare).
 */
public final class Start {
    public static void main(String[] args) {
        // Passed as a system property because Run executes inside Robolectric's sandbox under
        // another class loader, where this class's statics would not be seen.
        System.setProperty("onetalk.start.png", args.length > 0 ? args[0] : "target/start.png");
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 1 when any failure was recorded, so a script can tell that the start failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The start in Robolectric's sandbox (run by main, not a test). */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = MainRun.LoadedWebView.class, qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            String check = StandIn.checkUrl();
            System.out.println("backend stand-in: " + check);
            MainRun.prepare(check);
            // setup() takes the activity through create, start and resume before the waits begin.
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            // runUntil returns false when the condition still fails after the time in
            // milliseconds: 20 s here and 60 s for the main screen.
            if (!MainRun.runUntil(() -> MainRun.dialog() != null, 20000)) {
                throw new IllegalStateException("no consent dialog");
            }
            System.out.println("consent: " + MainRun.texts(MainRun.dialog().getWindow().getDecorView()).replace('\n', ' '));
            // button1 is the dialog's positive button, so this accepts the consent.
            MainRun.tap(android.R.id.button1);

            // The start counts as finished once CoreActivity's baseLayout has been built.
            if (!MainRun.runUntil(() -> ((CoreActivity) main).baseLayout != null, 60000)) {
                throw new IllegalStateException("the start did not reach the main screen");
            }
            // A condition that never holds turns this into a one-second pause that lets pending UI
            // work settle before texts and the screenshot are taken.
            MainRun.runUntil(() -> false, 1000);
            View window = main.getWindow().getDecorView();
            System.out.println("--- on screen ---");
            System.out.print(MainRun.texts(window));
            File png = new File(System.getProperty("onetalk.start.png"));
            MainRun.screenshot(window, png);
            System.out.println("--- screenshot: " + png.getAbsolutePath());
        }
    }
}
