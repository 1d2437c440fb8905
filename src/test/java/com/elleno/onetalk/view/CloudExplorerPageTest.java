package com.elleno.onetalk.view;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.util.AssistUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The cloud drive as "app:cloud" opens it: a folder made in "我的文件" is listed from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class CloudExplorerPageTest {

    private static boolean lists(TaskActivity explorer, String title) {
        RecyclerView files = explorer.findViewById(R.id.rv_files);
        BaseQuickAdapter adapter = (BaseQuickAdapter) files.getAdapter();
        for (Object item : adapter.getData()) {
            if (title.equals(((StorageInfo) item).getTitle())) return true;
        }
        return false;
    }

    /** "我的文件" on the cloud home, opened as a tap on its row does. */
    private static ActivityController<TaskActivity> openMyFiles(AuxiActivity home) throws Exception {
        RecyclerView entries = home.findViewById(R.id.rv_entry);
        assertTrue(MainRun.runUntil(() -> entries.getAdapter().getItemCount() > 0, 10000));
        entries.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        entries.layout(0, 0, 1080, 1920);
        entries.findViewHolderForAdapterPosition(0).itemView.performClick();
        ActivityController<TaskActivity> explorer = Messaging.startNext(TaskActivity.class);
        assertTrue(MainRun.runUntil(() -> explorer.get().findViewById(R.id.rv_files) != null, 10000));
        return explorer;
    }

    @Test
    public void aNewFolderIsListedInMyFiles() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        AssistUtil.openInnerApp(main.baseLayout.getWebParent(), "cloud");
        AuxiActivity home = Messaging.startNext(AuxiActivity.class).get();

        ActivityController<TaskActivity> first = openMyFiles(home);
        TaskActivity explorer = first.get();
        assertTrue(MainRun.runUntil(() -> explorer.findViewById(R.id.iv_add) != null, 10000));
        explorer.findViewById(R.id.iv_add).performClick();
        assertTrue(MainRun.runUntil(() -> explorer.findViewById(R.id.tv_folder) != null, 10000));
        explorer.findViewById(R.id.tv_folder).performClick();
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 10000));
        Dialog dialog = MainRun.dialog();
        EditText name = findEdit(dialog.getWindow().getDecorView());
        name.setText("项目资料");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(MainRun.runUntil(() -> lists(explorer, "项目资料"), 30000));
        first.pause().stop().destroy();

        // opened again, the folder comes from the stand-in's listing
        TaskActivity again = openMyFiles(home).get();
        assertTrue(MainRun.runUntil(() -> lists(again, "项目资料"), 30000));
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
