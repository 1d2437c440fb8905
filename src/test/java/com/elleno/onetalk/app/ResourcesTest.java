/*
 * Confirms under Robolectric, with a plain Application in place of the app's own, that the
 * packaged resources and manifest are the ones loaded: the package name, a string id resolving
 * back to its entry name, and SystemUtil finding the app's own package installed.
 */
package com.elleno.onetalk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.elleno.onetalk.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resource APK that aapt makes is what Robolectric loads for the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void appResourcesAndManifestLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.elleno.onetalk.app", context.getPackageName());
        assertEquals("app_name", context.getResources().getResourceEntryName(R.string.app_name));
        assertTrue(SystemUtil.isAppInstalled(context, context.getPackageName()));
    }
}
