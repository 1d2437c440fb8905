/*
 * Robolectric tests that start the app to its login page, switch the locate client to TD, and then
 * drive the page's setting.locate bridge call and a place search, checking what comes back. A
 * shadow of the web view records every script the app evaluates, and answered() scans that record
 * for the page's async callback under the loc id. The record is static, so it is cleared before
 * each test; the locate type is likewise set back to GD after each test, because classes and their
 * statics outlive a test.
 */
package com.elleno.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.view.MainRootWrap;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A page asks for the position once (setting.locate) in TD mode: the device's fix with the stand-in's address. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocateTest.PageWebView.class)
public class LocateTest {

    /** A loaded page that keeps the scripts the app gives it. */
    @Implements(WebView.class)
    public static class PageWebView extends MainRun.LoadedWebView {
        /**
         * Static, so answered() can read it without the view; a copy-on-write list, so a test can
         * iterate it while the app keeps appending.
         */
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void noScripts() {
        PageWebView.SCRIPTS.clear();
    }

    @After
    public void gdMode() {
        LocateClient.TYPE = LocateClient.TYPE_GD;
    }

    private static boolean answered(String part) {
        for (String script : PageWebView.SCRIPTS) {
            // A script counts only when it is the loc callback and also holds the part, so the
            // same text in any other script does not count.
            if (script.contains("_webview_async_callback('loc',") && script.contains(part)) return true;
        }
        return false;
    }

    /** The login page of the started app, with location allowed and the TD providers. */
    private static WebCoreView page() throws Exception {
        MainRun.prepare(StandIn.checkUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first dialog and accepts it with its positive button; the login page then
        // shows as a MainRootWrap.
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 20000));
        MainRun.tap(android.R.id.button1);
        assertTrue(MainRun.runUntil(() -> main.baseLayout != null && main.baseLayout.getChildAt(0) instanceof MainRootWrap, 60000));
        // Set only after start-up, so start-up itself ran with the GD type the previous test's
        // @After left.
        LocateClient.TYPE = LocateClient.TYPE_TD;
        return ((MainRootWrap) main.baseLayout.getChildAt(0)).getRootView();
    }

    private static ShadowLocationManager location() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void locateAnswersThePageWithTheFixAndItsAddress() throws Exception {
        WebCoreView page = page();
        ShadowLocationManager location = location();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The loc before the @ is the callback id that answered() looks for.
        page.corePort.ajwx("loc@setting.locate", "{\"force\":true}", false);
        // The fix is simulated only once a GPS listener is registered; sent earlier, it would
        // reach no one.
        assertTrue(MainRun.runUntil(() -> !location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 20000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9834);
        fix.setLongitude(116.3162);
        fix.setTime(System.currentTimeMillis());
        location.simulateLocation(fix);

        // Waits for the address first; the coordinates and the crs are then checked against the
        // answer already recorded.
        assertTrue(MainRun.runUntil(() -> answered("中关村广场"), 20000));
        assertTrue(answered("39.9834") && answered("116.3162") && answered("\"crs\":\"wgs84\""));
        // No listener left shows that the one-shot request unregistered itself after answering.
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locateWithNoProviderOnAnswersNull() throws Exception {
        WebCoreView page = page();
        ShadowLocationManager location = location();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the page must get a null answer and no listener may stay
        // registered.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        page.corePort.ajwx("loc@setting.locate", "{\"force\":true}", false);
        assertTrue(MainRun.runUntil(() -> answered("'loc',null)"), 20000));
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    /** A place search (SearchApiTD, through setting.poi) answers the page it asked for. */
    @Test
    public void aPoiSearchAnswersThePageAskedFor() throws Exception {
        page();
        JsonModal[] found = new JsonModal[1];
        SearchClient search = new SearchClient();
        // The callback stores its result in a one-element array so the lambda can write it for the
        // wait below.
        search.setQuery(RuntimeEnvironment.getApplication(), (array, code) -> found[0] = array, "北京市", "", "");
        search.setPageSize(1);
        search.setPageNum(2);
        search.searchPOIAsyn();
        assertTrue(MainRun.runUntil(() -> found[0] != null, 20000));
        assertEquals(1, found[0].length());
        assertEquals("天安门", found[0].optModal(0).optString("title"));
    }
}
