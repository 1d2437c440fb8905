/*
 * Shows a small modal chooser with three buttons (file, folder, cancel) over a tinted shadow. The
 * static layout method starts it through the "fix.layout" task with entry "cloud_new_file", and
 * onLoad reads that entry back from its parameters. Each button closes the chooser, and the file
 * or folder buttons then report "0" or "1" to the hosting FixCoreView under that entry. onLoad's
 * pushBack registration routes a back press to onMessage, which closes it the same way, and
 * destroy removes the tint.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;

public class AuxiCloudNewFileChooser implements AuxiPort, AuxiPost,
        CoreFree, View.OnTouchListener, View.OnClickListener {
    private FixCoreView core;
    private String entry;

    public View onLoad(Object owner, int width, int height, JsonModal param) {
        // Only a FixCoreView owner is supported; any other owner makes onLoad return null and
        // nothing is shown.
        core = owner instanceof FixCoreView ? (FixCoreView)owner : null;
        if(core == null) return null; //fail
        entry = param.getString("entry");
        core.setTintShadow(core.main.getResColor(R.color.alert_shadow));
        // Registers this object under the "back" entry, which onMessage matches to close the
        // chooser on a back press.
        core.pushBack(this, null, "back");

        AuxiLayout page = (AuxiLayout)core.getScaledLayout(R.layout.auxi_cloud_new_file_chooser);
        page.setAgency(this);
        // The page consumes every touch (onTouch always returns true), so taps outside the buttons
        // never reach the views underneath.
        page.setOnTouchListener(this);
        initView(page);
        return page;
    }

    private void initView(View page) {
        TextView tvFile = (TextView) page.findViewById(R.id.tv_file);
        TextView tvFolder = (TextView) page.findViewById(R.id.tv_folder);
        TextView tvCancel = (TextView) page.findViewById(R.id.tv_cancel);

        tvFile.setOnClickListener(this);
        tvFolder.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvFile, new ButtonColor());
        AppUtil.setBackgroundDrawable(tvFolder, new ButtonColor());
        AppUtil.setBackgroundDrawable(tvCancel, new ButtonColor());
    }

    @Override public void destroy() {
        // Undoes the shadow tint set in onLoad.
        core.setTintShadow(0);
    }

    public static void layout(FixCoreView core) {
        JsonModal param = new JsonModal(false);
        param.put("type", "$t");
        param.put("entry", "cloud_new_file");
        // The key is the class's simple name, so the layout task can locate this class to build
        // the page.
        param.put("key", AuxiCloudNewFileChooser.class.getSimpleName());
        AjwxUtil.runAjwxTask(core, "fix.layout", param, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Each choice closes the chooser before reporting, so the host handles the result with
            // this overlay and its back entry already gone.
            case R.id.tv_folder:
                cancel();
                core.onMessage(null, "1", entry);
                break;
            case R.id.tv_file:
                cancel();
                core.onMessage(null, "0", entry);
                break;
            case R.id.tv_cancel:
                cancel();
                break;
        }
    }

    public void onMessage(View source, String message, String entry) {
        if("back".equals(entry)) cancel();
    }

    private void cancel() {
        // Closes the top overlay and then removes the back registration made in onLoad, keeping
        // the two in step on every exit path.
        FixUtil.closeTop(core);
        core.popBack();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
