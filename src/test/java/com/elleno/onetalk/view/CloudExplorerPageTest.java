/*
 * Drives the cloud drive through Robolectric the way a user would. Each test logs in, opens the
 * cloud home and taps its first entry to reach the file list in a TaskActivity. It then acts
 * through buttons, the new-folder dialog and pop-up menus. The helpers read the list's adapter
 * data by title, pick the new-folder dialog out of every dialog shown, and tap rows in the newest
 * pop-up window. Every wait is a MainRun.runUntil with a timeout, wrapped in assertTrue, so a page
 * that never gets there fails instead of hanging.
 */
package com.elleno.onetalk.view;

import static com.elleno.onetalk.MainRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.JsonModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The cloud drive as "app:cloud" opens it: a folder made in "我的文件" is listed from the stand-in, and the
 * sort menu orders the files by time or by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class CloudExplorerPageTest {

    /** Where the page lists the entry, or -1. */
    private static int at(TaskActivity explorer, String title) {
        // Scans the adapter data in order and casts each entry to StorageInfo, so it returns the
        // lowest index when two entries share a title.
        RecyclerView files = explorer.findViewById(R.id.rv_files);
        List<?> data = ((BaseQuickAdapter) files.getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            if (title.equals(((StorageInfo) data.get(i)).getTitle())) return i;
        }
        return -1;
    }

    /** The page's count of entries, shown once its listing has come (the layout's is empty). */
    private static boolean listed(TaskActivity explorer) {
        // A non-empty count text is the only signal that the first listing has arrived.
        return ((TextView) explorer.findViewById(R.id.tv_count)).getText().length() > 0;
    }

    /** The new-folder dialog on screen (its title and the name field), or null. */
    private static AlertDialog newFolderDialog() {
        // getShownDialogs keeps dialogs that were already dismissed, so isShowing is checked too.
        // Requiring an EditText plus a title line keeps other alert dialogs out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View decor = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && dialog instanceof AlertDialog && find(decor, EditText.class) != null
                    && MainRun.texts(decor).startsWith("新建文件夹\n")) return (AlertDialog) dialog;
        }
        return null;
    }

    /** The sort menu opened from the page and its row with the given title tapped. */
    private static void sortBy(TaskActivity explorer, String title) throws Exception {
        explorer.findViewById(R.id.tv_sort_type).performClick();
        tapMenu(explorer, title);
    }

    /** The row with the given title tapped in the pop-up menu on screen. */
    private static void tapMenu(TaskActivity explorer, String title) throws Exception {
        // The menu is taken to be the last view added to the window manager, so it must be the
        // most recent window opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(explorer.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        // The menu's rows are filled after it shows, so this waits up to ten seconds for any child
        // to exist.
        assertTrue(MainRun.runUntil(() -> menu.getChildCount() > 0, 10000));
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (MainRun.texts(menu.getChildAt(i)).startsWith(title)) {
                // Passing the row's position and id runs the menu's item listener just as a real
                // tap would.
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    /** "我的文件" on the cloud home, opened as a tap on its row does. */
    private static ActivityController<TaskActivity> openMyFiles(AuxiActivity home) throws Exception {
        RecyclerView entries = home.findViewById(R.id.rv_entry);
        // Entries load asynchronously, so the list must have at least one item before a view
        // holder can exist for it.
        assertTrue(MainRun.runUntil(() -> entries.getAdapter().getItemCount() > 0, 10000));
        // Robolectric does not lay out the list by itself. Measuring and laying it out at 1080 by
        // 1920 creates the view holders, so findViewHolderForAdapterPosition(0) is not null.
        entries.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        entries.layout(0, 0, 1080, 1920);
        // Position 0 is taken to be the first entry of the home list, the one this helper opens.
        entries.findViewHolderForAdapterPosition(0).itemView.performClick();
        // startNext returns the controller of the activity that the tap started, so the caller can
        // later pause and destroy it.
        ActivityController<TaskActivity> explorer = Messaging.startNext(TaskActivity.class);
        assertTrue(MainRun.runUntil(() -> explorer.get().findViewById(R.id.rv_files) != null, 10000));
        return explorer;
    }

    @Test
    public void aNewFolderIsListedAndFilesSortInMyFiles() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        AssistUtil.openInnerApp(main.baseLayout.getWebParent(), "cloud");
        AuxiActivity home = Messaging.startNext(AuxiActivity.class).get();

        ActivityController<TaskActivity> first = openMyFiles(home);
        TaskActivity explorer = first.get();
        // the folder is made once the page's first listing has come: a listing answered after it would replace the list
        assertTrue(MainRun.runUntil(() -> explorer.findViewById(R.id.iv_add) != null && listed(explorer), 10000));
        // iv_add opens the add menu, and its tv_folder row appears only after that.
        explorer.findViewById(R.id.iv_add).performClick();
        assertTrue(MainRun.runUntil(() -> explorer.findViewById(R.id.tv_folder) != null, 10000));
        explorer.findViewById(R.id.tv_folder).performClick();
        assertTrue(MainRun.runUntil(() -> newFolderDialog() != null, 10000));
        AlertDialog dialog = newFolderDialog();
        EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
        name.setText("项目资料");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Thirty seconds covers the creation request plus the list refresh that shows the new
        // folder.
        assertTrue(MainRun.runUntil(() -> at(explorer, "项目资料") >= 0, 30000));
        // The first explorer is torn down so the next open builds a new page and lists again from
        // the server.
        first.pause().stop().destroy();
        // two files made as the page's upload makes them, sort-b the newer
        for (String title : new String[]{"sort-a.txt", "sort-b.txt"}) {
            // The ten-millisecond gap gives the two files different creation times, so ordering by
            // time has a strict answer.
            Thread.sleep(10);
            File file = File.createTempFile("cloud", ".txt");
            Files.write(file.toPath(), title.getBytes());
            JsonModal info = new JsonModal(false);
            info.put("etype", 1);
            info.put("title", title);
            info.put("path", file.getPath());
            // The call must return a JsonModal; anything else, such as an error code, fails here.
            assertTrue(Messaging.call(home, "storage.create", info) instanceof JsonModal);
        }

        // opened again, the folder comes from the stand-in's listing; by time the newer file leads, by name it follows
        TaskActivity again = openMyFiles(home).get();
        // Both the folder and the later file must be listed before sorting, or the index checks
        // could compare against -1.
        assertTrue(MainRun.runUntil(() -> at(again, "项目资料") >= 0 && at(again, "sort-b.txt") >= 0, 30000));
        sortBy(again, "按时间");
        // Sorting by time puts the newer sort-b above sort-a, so it has the smaller index.
        assertTrue(at(again, "sort-b.txt") < at(again, "sort-a.txt"));
        sortBy(again, "按名称");
        assertTrue(at(again, "sort-a.txt") < at(again, "sort-b.txt"));
    }

    @Test
    public void aFileNamedWithoutADotOpensForRenaming() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        JsonModal info = new JsonModal(false);
        info.put("etype", 1);
        info.put("title", "readme");
        File file = File.createTempFile("cloud", ".txt");
        Files.write(file.toPath(), "readme".getBytes());
        info.put("path", file.getPath());
        // The file is created before the cloud app opens, so the first listing already includes
        // it.
        assertTrue(Messaging.call(main, "storage.create", info) instanceof JsonModal);
        AssistUtil.openInnerApp(main.baseLayout.getWebParent(), "cloud");
        TaskActivity explorer = openMyFiles(Messaging.startNext(AuxiActivity.class).get()).get();
        assertTrue(MainRun.runUntil(() -> at(explorer, "readme") >= 0, 30000));

        // its row's menu, 重命名: the dialog comes with the whole name selected
        RecyclerView files = explorer.findViewById(R.id.rv_files);
        // The list is laid out again so the row holding the file has a view holder whose menu
        // button can be tapped.
        files.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 1080, 1920);
        // iv_more inside that row opens the row's pop-up menu, which tapMenu then reads.
        files.findViewHolderForAdapterPosition(at(explorer, "readme")).itemView.findViewById(R.id.iv_more).performClick();
        tapMenu(explorer, "重命名");
        EditText name = find(MainRun.dialog().getWindow().getDecorView(), EditText.class);
        // The name has no dot to stop the selection, so it ends at 6, the full length of "readme".
        assertEquals(6, name.getSelectionEnd());
    }
}
