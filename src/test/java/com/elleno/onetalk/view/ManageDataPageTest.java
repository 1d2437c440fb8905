/*
 * Plants old and recent files in the app cache and the public Pictures and Downloads folders, then
 * opens the settings page and its cleanup page. It first clicks clean with nothing ticked, then
 * cleans images older than the first age option, and checks which files survive. Finally it
 * changes the storage numbers Robolectric reports and closes the cleanup page. The settings row
 * must then show the new usage, which proves that closing the page triggers a recount.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.FullRotateActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.tv.AuxiNetCheckerView;
import com.elleno.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Settings → 数据清理 (tv.AuxiManageDataPage): deletes only the kinds ticked that are older than the age chosen,
 * and the settings page recounts its storage once the page closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class ManageDataPageTest {

    /**
     * The parent directory is created first. createNewFile must return true, so a leftover file
     * with the same name fails the test.
     */
    private static File file(File dir, String name, int daysOld) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        // The 24L makes the product a long. For 40 days that is 3,456,000,000 ms, which would
        // overflow an int.
        f.setLastModified(System.currentTimeMillis() - daysOld * 24L * 60 * 60 * 1000);
        return f;
    }

    @Test
    public void cleanupDeletesOnlyTheTickedKindsOlderThanTheAgeChosen() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        File caches = new File(AppUtil.getFilePath(main, main.getString(R.string.file_caches)));
        // Images are 40 and 10 days old, so only one of them is past a month. The other kinds are
        // also 40 days old but stay unticked.
        File oldImage = file(caches, "old.jpg", 40), newImage = file(caches, "new.png", 10);
        File oldVideo = file(caches, "old.mp4", 40);
        File oldPicture = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "saved.jpg", 40);
        File oldDocument = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "old.pdf", 40);

        // the settings page as the device menu opens it, then its 数据清理 row
        AuxiNetCheckerView.openSetting(main, "tv.AuxiSettingPage", "设置", null);
        FullRotateActivity settings = Messaging.startNext(FullRotateActivity.class).get();
        // The first RecyclerView under the decor view is taken as the settings list.
        RecyclerView rows = MainRun.find(settings.getWindow().getDecorView(), RecyclerView.class);
        // The row shows its usage text only after storage has been counted, so clicking it earlier
        // could race that count.
        assertTrue(MainRun.runUntil(() -> MainRun.texts(row(rows, "数据清理")).contains("已使用"), 10000));
        row(rows, "数据清理").performClick();
        ActivityController<FullRotateActivity> cleanup = Messaging.startNext(FullRotateActivity.class);
        FullRotateActivity page = cleanup.get();

        // findText needs an exact match, so the row reading 数据清理 is not returned in place of the
        // 清理 button.
        View clear = findText(page.getWindow().getDecorView(), "清理");
        CheckBox image = page.findViewById(R.id.edit_files_cb_image);
        CheckBox video = page.findViewById(R.id.edit_files_cb_video);
        CheckBox document = page.findViewById(R.id.edit_files_cb_file);
        image.setChecked(false);
        video.setChecked(false);
        document.setChecked(false);
        clear.performClick(); // nothing ticked: refused
        assertTrue(MainRun.runUntil(() -> "请选择要清理的文件类型".equals(ShadowToast.getTextOfLatestToast()), 10000));

        image.setChecked(true);
        ((Spinner) page.findViewById(R.id.edit_files_spinner)).setSelection(0); // 一个月前
        clear.performClick();
        // Two files go: old.jpg in the cache and saved.jpg in Pictures. new.png is only 10 days
        // old, and video and documents are unticked.
        assertTrue(MainRun.runUntil(() -> "已清理2个文件".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(oldImage.exists());
        assertFalse(oldPicture.exists());
        assertTrue(newImage.exists() && oldVideo.exists() && oldDocument.exists());
        assertTrue(video.isChecked() && document.isChecked()); // the choice is reset

        // the system now counts the space freed; the settings page recounts once the cleanup page closes
        shadowOf((StorageStatsManager) settings.getSystemService(Context.STORAGE_STATS_SERVICE))
                .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 6_000_000_000L, 8_000_000_000L);
        // Destroying the cleanup page is what should make the settings page recount. The row text
        // before this still holds the old figures.
        cleanup.pause().stop().destroy();
        assertTrue(MainRun.runUntil(() -> MainRun.texts(row(rows, "数据清理")).contains("已使用2.00 GB/8.00 GB"), 10000));
    }

    /** The row of the given name, the list laid out as on screen. */
    private static View row(RecyclerView rows, String name) {
        // A tall 1920 by 4000 layout gives every settings row a child view, so the search is not
        // limited to the rows on screen.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1920, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched by the start of their text, which begins with the row's name
            // followed by its usage details.
            if (MainRun.texts(rows.getChildAt(i)).startsWith(name)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static View findText(View view, String text) {
        // Searches depth first and returns the first TextView whose whole text equals the given
        // text, or null if there is none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
