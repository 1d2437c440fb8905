/*
 * Offers two ways to pick files, and both end in one baseLayout.postToFront under a message name.
 * launch installs a ChatFileChooser as the activity's TaskPort before starting the system chooser,
 * so the result arrives in response, which clears the port and posts the resolved paths. charles
 * shows a dialog backed by Charles, which lists folders on a pool thread, keeps picked paths in
 * order and posts once, on OK or on dismiss.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.elleno.app.CoreActivity;
import com.elleno.charles.internal.data.MediaFilterType;
import com.elleno.charles.internal.data.MediaItem;
import com.elleno.charles.internal.loader.FolderItemLoader;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.TaskDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks files to send. launch opens the system's file chooser and posts the path (several joined
 * by tabs) as "file_chooser". charles browses the device's folders in the app, from a folder
 * (null: the storage roots), and posts "file_charles": the folder last shown ("/" for the roots),
 * then the files picked (at most max), joined by tabs; null when cancelled.
 */
public class ChatFileChooser implements TaskPort {
    /**
     * Request code passed to startActivityForResult for the system chooser.
     */
    public static final int REQUEST_FILE_CHOOSER = 0xf3;
    public static final String MSG_FILE_CHOOSER = "file_chooser";
    public static final String MSG_FILE_CHARLES = "file_charles";

    private final TaskActivity main;

    private ChatFileChooser(TaskActivity main) {
        this.main = main;
    }

    public static void launch(CoreActivity main) {
        launch(main, false);
    }

    public static void launch(CoreActivity main, boolean multi) {
        // Only a TaskActivity can route the result back, so other activities get nothing, not even
        // a null post.
        if (!(main instanceof TaskActivity)) return;
        TaskActivity aTask = (TaskActivity) main;
        // The port is set before starting so that the result has somewhere to go. On failure it is
        // cleared again and null is posted, so the page still receives a reply.
        aTask.setTaskPort(new ChatFileChooser(aTask));
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_ALLOW_MULTIPLE false asks for one file; true lets the chooser return several
            // through ClipData.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
            main.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
        } catch (Exception err) {
            CommonUtil.toast(R.string.error_opening);
            aTask.setTaskPort(null);
            main.baseLayout.postToFront(null, MSG_FILE_CHOOSER);
        }
    }

    @Override
    public void cancel() {
        // Cancelling answers with null under the same message name.
        main.baseLayout.postToFront(null, MSG_FILE_CHOOSER);
    }

    @Override
    public void response(int requestCode, int resultCode, Intent data) {
        // The port is cleared first so that a later result is not routed here.
        main.setTaskPort(null);
        StringBuilder result = new StringBuilder();
        if (resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            // Multiple picks arrive in ClipData and a single one in getData; ClipData wins when
            // both are present.
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                String path = AppUtil.getAbsolutePath(main, uri);
                // A Uri that cannot be resolved to a path is skipped. For example, three picks of
                // which one fails give "/a\t/b", and a cancel, or a pick where nothing resolves,
                // posts null.
                if (path == null) continue;
                if (result.length() > 0) result.append('\t');
                result.append(path);
            }
        }
        main.baseLayout.postToFront(result.length() > 0 ? result.toString() : null, MSG_FILE_CHOOSER);
    }

    //--------------------------------------------------------------------------------

    public static void charles(CoreActivity main, int max, Uri uri) {
        new Charles(main, max).show(uri);
    }

    /** The in-app folder browser, over the folder listing of FolderItemLoader. */
    private static class Charles implements Runnable, AdapterView.OnItemClickListener {
        private final CoreActivity main;
        private final int max;
        /**
         * Picked paths in tap order, without duplicates, kept while moving between folders.
         */
        private final Set<String> picked = new LinkedHashSet<>();
        /**
         * Backs the adapter and is changed only on the UI thread, when run swaps in a new listing.
         */
        private final List<MediaItem> items = new ArrayList<>();
        private ArrayAdapter<MediaItem> adapter;
        private AlertDialog dialog;
        /**
         * The current folder Uri, written by open and read by run and by the up button; null
         * stands for the roots view.
         */
        private Uri folder;
        /**
         * Guards post, because OK first calls post(true) and then dismisses the dialog, which
         * calls post(false).
         */
        private boolean posted;

        Charles(CoreActivity main, int max) {
            this.main = main;
            this.max = max;
        }

        void show(Uri uri) {
            Context context = main;
            adapter = new ArrayAdapter<MediaItem>(context, android.R.layout.simple_list_item_multiple_choice, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                    MediaItem item = getItem(position);
                    // Folders get a trailing slash and are never shown checked; a file is checked
                    // when its path is picked.
                    boolean isFolder = item.id == FolderItemLoader.ID_FOLDER;
                    view.setText(isFolder ? item.name + "/" : item.name);
                    view.setChecked(!isFolder && picked.contains(item.uri.getPath()));
                    return view;
                }
            };
            ListView list = new ListView(context);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.file_chooser_title)
                    .setView(list)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.file_chooser_up, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            post(true);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            post(false);
                        }
                    })
                    .create();
            dialog.show();
            // getButton returns the button only after show. An OnClickListener set here replaces
            // the dialog's own handler, so Up browses without closing the dialog.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // up to the folder that holds this one; from a storage root, to the roots
                    File parent = folder == null ? null : new File(folder.getPath()).getParentFile();
                    // Also goes to the roots when the parent cannot be listed. For example, from
                    // /storage/emulated/0/Download it opens /storage/emulated/0.
                    open(parent == null || parent.listFiles() == null ? null : Uri.fromFile(parent));
                }
            });
            open(uri);
        }

        private void open(Uri uri) {
            folder = uri;
            // The listing runs off the UI thread through TaskDispatcher.push, and the list keeps
            // showing the old folder until run swaps it.
            TaskDispatcher.push(this);
        }

        /** Lists the folder (on a pool thread), then shows it. */
        @Override
        public void run() {
            // folder is copied once so that the whole listing is of one folder, even if open
            // changes it in the meantime.
            Uri uri = folder;
            Cursor cursor = new FolderItemLoader(main, uri).loadInBackground();
            final List<MediaItem> list = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(MediaItem.valueOf(cursor, MediaFilterType.FOLDER));
                }
                cursor.close();
            }
            // The new list is built off the UI thread and swapped in on it, because the adapter
            // reads items there.
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    items.clear();
                    items.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MediaItem item = items.get(position);
            if (item.id == FolderItemLoader.ID_FOLDER) {
                open(item.uri);
                return;
            }
            String path = item.uri.getPath();
            // A tap toggles a file, and adding stops at max unless max is 0 or less. With max 2
            // and two files picked, tapping a third does nothing, while tapping a picked file
            // removes it.
            if (picked.contains(path)) picked.remove(path);
            else if (max <= 0 || picked.size() < max) picked.add(path);
            adapter.notifyDataSetChanged();
        }

        private void post(boolean ok) {
            if (posted) return;
            posted = true;
            String result = null;
            if (ok) {
                // OK yields the folder's Uri string, or "/" at the roots, followed by each picked
                // path after a tab; for example, the roots with /a picked give "/\t/a". Cancel, or
                // any dismiss without OK, posts null.
                StringBuilder sb = new StringBuilder(folder == null ? "/" : folder.toString());
                for (String path : picked) sb.append('\t').append(path);
                result = sb.toString();
            }
            main.baseLayout.postToFront(result, MSG_FILE_CHARLES);
        }
    }
}
