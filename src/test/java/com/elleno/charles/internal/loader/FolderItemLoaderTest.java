package com.elleno.charles.internal.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The folder listing as a LoaderManager shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderItemLoaderTest {

    /** Waits (up to 5 s) for cond, the main looper left as it is. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) Thread.sleep(20);
    }

    /** Browsing another folder keeps the shown listing open until the new one is delivered in its place. */
    @Test
    public void theShownListingStaysOpenWhileAnotherFolderLoads() throws Exception {
        File other = Files.createTempDirectory("other").toFile();
        new File(other, "a.txt").createNewFile();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Cursor> shown = new ArrayList<>();
        Loader<Cursor> loader = activity.getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            public Loader<Cursor> onCreateLoader(int id, Bundle args) { return new FolderItemLoader(activity, Uri.fromFile(other.getParentFile())); }
            public void onLoadFinished(Loader<Cursor> l, Cursor cursor) { shown.add(cursor); }
            public void onLoaderReset(Loader<Cursor> l) { }
        });
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        Cursor first = shown.get(0);

        ((FolderItemLoader) loader).change(Uri.fromFile(other));
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        assertFalse(first.isClosed());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.get(1).getCount());
        assertTrue(first.isClosed());
    }
}
