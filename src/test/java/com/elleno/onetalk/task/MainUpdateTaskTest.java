/*
 * Two update paths. The first test signs in, checks the web UI release read at start-up, then
 * pushes MainUpdateTask onto the TaskDispatcher and follows its dialogs: the offer is accepted
 * with the positive button, the download ends in an install prompt, the APK size is compared, and
 * the install is declined. The second runs AppInstaller.exec on a shell pipeline that writes
 * 200000 bytes and checks that the exit code is 0 and that every byte was captured.
 */
package com.elleno.onetalk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AppInstaller;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.TaskDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The releases the stand-in publishes (src/test/resources/release.json) as the app takes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class MainUpdateTaskTest {

    private static String shown() {
        // An empty string when no dialog is up, so the contains checks simply stay false until the
        // dialog appears.
        return MainRun.dialog() == null ? "" : MainRun.texts(MainRun.dialog().getWindow().getDecorView());
    }

    @Test
    public void theAppsReleaseIsOfferedAndDownloadedAndTheWebUiReleaseTaken() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        // the web UI's release, read at the start (UiAppUpdate): its version and home
        CoreInfo setting = (CoreInfo) main.getSetting();
        assertEquals("1.1.0", setting.getUiAppInfo().optString("version"));
        // The home is the base URL plus /web/, the version and /index.html; for version 1.1.0 that
        // is base + "/web/1.1.0/index.html".
        assertEquals(setting.getBaseUrl() + "/web/1.1.0/index.html", setting.getUiAppHome(""));

        // the app's release: offered with its name and message, its APK downloaded, then offered for installing
        TaskDispatcher.push(new MainUpdateTask(main));
        assertTrue(MainRun.runUntil(() -> shown().contains("会议支持共享白板"), 30000));
        assertTrue(shown().startsWith("OneTalk 1.1.0"));
        // button1 is the dialog's positive button, which starts the download.
        MainRun.tap(android.R.id.button1);
        String install = main.getString(R.string.info_install);
        assertTrue(MainRun.runUntil(() -> shown().contains(install), 30000));
        File apk = new File(AssistUtil.getWorkPath(main, "onetalk-1.1.0-2.apk"));
        // The downloaded file must match target/resources.ap_ byte for byte in length, the file
        // published as the release APK.
        assertEquals(new File("target/resources.ap_").length(), apk.length());
        // button2, the negative button, declines the install so no installer is started.
        MainRun.tap(android.R.id.button2);
    }

    /** The silent install (pm, where no installer page opens) reads its output while it runs, however long it is. */
    @Test(timeout = 60000)
    public void theSilentInstallReadsALongOutputToItsEnd() {
        StringBuilder out = new StringBuilder();
        // The pipeline writes 200000 'x' characters, more than a pipe buffer holds, so the process
        // can only exit if its output is read while it runs; the 60-second timeout turns a hang
        // into a failure.
        assertEquals(0, AppInstaller.exec(out, new String[] {"sh", "-c", "head -c 200000 /dev/zero | tr '\\0' x"}));
        assertEquals(200000, out.length());
    }
}
