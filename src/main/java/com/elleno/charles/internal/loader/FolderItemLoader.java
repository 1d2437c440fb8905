/*
 * Loads, on a background thread, a MatrixCursor listing one directory or, with no URI, the mounted
 * storage roots. loadInBackground makes a new cursor and list() fills it with one row per file,
 * directories first and each group sorted by name; change() swaps the URI and forces a reload. The
 * cursor and delivered fields track the cursor being built and the one on screen, so deliverResult
 * closes the previous one only after its replacement is delivered, and onReset closes the current
 * one.
 */
package com.elleno.charles.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own Comparator so list() can sort entries directories first.
 */
public class FolderItemLoader extends AsyncTaskLoader<Cursor> implements Comparator<File> {

    /**
     * First value of each row: 0 marks a directory, 1 a file.
     */
    public static final int ID_FOLDER = 0;
    public static final int ID_FILE = 1;

    /**
     * Null means list the storage roots; otherwise its path names the directory to list.
     */
    private Uri uri;
    private MatrixCursor cursor;
    private Cursor delivered;


    public FolderItemLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    // Lists mounted storage volumes through hidden StorageManager methods
    private File[] getExtSDCardPath(Context context)
    {
        List<File> lResult = new ArrayList<>();
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            getVolumePaths.setAccessible(true);
            String[] paths = (String[]) getVolumePaths.invoke(sm);
            // Volumes whose state is not MEDIA_MOUNTED are skipped; a reflection failure is logged
            // and whatever had been collected so far is returned, possibly nothing.
            if (paths != null && paths.length > 0) {
                for (int i = 0; i < paths.length; i++) {
                    Method getVolumeState = sm.getClass().getMethod("getVolumeState", String.class);
                    Object state = getVolumeState.invoke(sm, paths[i]);

                    if(Environment.MEDIA_MOUNTED.equals(state)) {
                        File extFile = new File(paths[i]);
                        lResult.add(extFile);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("FolderItemLoader","get sdcard error",e);
        }
        return lResult.toArray(new File[lResult.size()]);
    }

    /**
     * Expects cursor to have been created by loadInBackground. If the directory is empty,
     * unreadable or not a directory, listFiles gives null or nothing and the cursor stays empty.
     */
    private void list() {
        File[] files;
        if(uri == null) {
            files = getExtSDCardPath(getContext());
            // With no volume found, the primary external storage directory is used as the single
            // root.
            if(files.length == 0) {
                File sdcard = Environment.getExternalStorageDirectory();
                files = new File[] { sdcard };
            }
        } else {
            files = new File(uri.getPath()).listFiles();
            if(files == null || files.length == 0) {
                return;
            }
        }

        // Example: [b.txt, Music, a.txt, Alarms] sorts to [Alarms, Music, a.txt, b.txt].
        if (files.length > 1) {
            Arrays.sort(files, this);
        }
        for (int i=0; i < files.length; i++) {
            // Values are type, name, absolute path, length in bytes and last-modified
            // milliseconds; MatrixCursor.addRow throws if their count differs from the
            // projection's column count.
            cursor.addRow(new Object[] {files[i].isDirectory() ? ID_FOLDER : ID_FILE,
                files[i].getName(), files[i].getAbsolutePath(), files[i].length(),
                files[i].lastModified() });
        }
    }

    /**
     * forceLoad reloads even when a cursor already exists, and the result arrives through
     * deliverResult.
     */
    public void change(Uri uri) {
        this.uri = uri;
        forceLoad();
    }

    @Override
    public int compare(File lhs, File rhs) {
        if (lhs.isDirectory()) {
            if (rhs.isDirectory()) {
                return lhs.getName().compareTo(rhs.getName());
            } else {
                return -1;
            }
        } else {
            if (rhs.isDirectory()) {
                return 1;
            } else {
                return lhs.getName().compareTo(rhs.getName());
            }
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        // The cursor shown before is closed only once the new one has been delivered in its place.
        Cursor old = delivered;
        delivered = data;
        super.deliverResult(data);
        // The identity check avoids closing a cursor that is delivered again.
        if (old != null && old != data) old.close();
    }

    @Override
    public Cursor loadInBackground() {
        // A delivered cursor stays open for the UI; only one never delivered is closed here.
        if (cursor != null && cursor != delivered) {
            cursor.close();
            cursor = null;
        }
        // A fresh cursor on every load means a cursor already delivered is never refilled while
        // the UI reads it.
        cursor = new MatrixCursor(MediaItemLoader.PROJECTION);

        list();

        return cursor;
    }

    public static FolderItemLoader newInstance(Context context, Uri uri) {
        return new FolderItemLoader(context, uri);
    }
}
