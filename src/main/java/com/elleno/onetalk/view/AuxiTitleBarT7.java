/*
 * Runs a title bar with a favourite toggle, reusing the title_bar_t5 layout and using its second
 * button as the toggle. The button's tag chooses the action: "1" creates a favourite and "2"
 * deletes it, each through an AjwxUtil task. The task's callback, onCreateFavor or onDeleteFavor,
 * flips the label and tag on success or shows a network error toast. isLockFavor is set before
 * each task and cleared in both callbacks, so further taps are ignored until the result arrives.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elleno.onetalk.app.R;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreView;

/**
 * 标题栏，带收藏按钮
 */
public class AuxiTitleBarT7 implements AuxiPort, View.OnClickListener {
    private AuxiModal modal;
    /**
     * id is sent as cid with either request; favorTitle and favorData are sent only when creating.
     */
    private String id, favorTitle, favorData;
    private int favorType;
    private TextView favorView;
    private boolean hasFavor, isLockFavor;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal pm) {
        modal = new AuxiModal(handle);
        View view = modal.getScaledLayout(R.layout.title_bar_t5);

        view.findViewById(R.id.title_bar_t5_btn1).setOnClickListener(this);
        hasFavor = pm.optBoolean("hasFavor");
        favorType = pm.optInt("favorType");
        favorView = (TextView) view.findViewById(R.id.title_bar_t5_btn2);
        favorView.setOnClickListener(this);
        // An existing favourite shows the cancel label and tag "2"; otherwise the label is
        // info_favorite and the layout's own tag is kept.
        favorView.setText(hasFavor ? android.R.string.cancel : getFavorButton());
        if (hasFavor) favorView.setTag("2");

        String text = pm.optString("text");
        if (text != null) {
            TextView tv = (TextView) view.findViewById(R.id.title_bar_t5_text);
            tv.setText(text);
        }
        id = pm.optString("id");
        favorTitle = pm.optString("favorTitle");
        favorData  = pm.optString("favorData");
        MainRootRender.setTitleColor(modal.getMain(),
                (FrameLayout) view);
        return view;
    }

    /////////////////////////////////////////////////
    // View.OnClickListener
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // An untagged view goes back through postOrBack(null).
        if (tag == null) {
            modal.postOrBack(null);
        } else if (tag.equals("1")) {
            if (isLockFavor) return;
            isLockFavor = true;
            JsonModal pm = new JsonModal(false);
            pm.put("ctype", Integer.valueOf(favorType));
            pm.put("cid", id);
            pm.put("title", favorTitle);
            if (favorData != null) pm.put("data", favorData);
            // The name before "@" matches the callback method below, and this is passed as the
            // object that receives it.
            AjwxUtil.runAjwxTask(modal.getMain(),
                    "onCreateFavor@favorite.create",
                    pm, this);
        } else if (tag.equals("2")) {
            if (isLockFavor) return;
            isLockFavor = true;
            JsonModal pm = new JsonModal(false);
            pm.put("ctype", Integer.valueOf(favorType));
            pm.put("cid", id);
            AjwxUtil.runAjwxTask(modal.getMain(),
                    "onDeleteFavor@favorite.delete",
                    pm, this);
        }
    }

    /**
     * 加入收藏的回调
     * @param rs
     */
    public void onCreateFavor(Object rs) {
        // 0或1都算成功
        if (rs != null) {
            // rs must be an Integer, since any other type throws ClassCastException here; 0 and 1
            // both count as success.
            int n = (Integer) rs;
            if (n == 0 || n == 1) {
                favorView.setText(android.R.string.cancel);
                favorView.setTag("2");
                isLockFavor = false;
                return;
            }
        }
        // A null result or any other code shows the network error toast, and the lock is released
        // so the user can retry.
        WebCoreView core = modal.getParent();
        core.corePort.toast(core.main.getString(
                R.string.error_network), Toast.LENGTH_SHORT, 0, 0, 0);
        isLockFavor = false;
    }

    /**
     * 取消收藏的回调，返回0时标记收藏列表已修改
     * @param rs
     */
    public void onDeleteFavor(Object rs) {
        if (rs != null) {
            int n = (Integer) rs;
            if (n == 0 || n == 1) {
                // Only code 0 sets the shared favorite_changed flag to "1"; code 1 still switches
                // the button back to add.
                if (n == 0) {
                    modal.getMain().setShared(
                            "favorite_changed", "1");
                }
                favorView.setText(getFavorButton());
                favorView.setTag("1");
                isLockFavor = false;
                return;
            }
        }
        WebCoreView core = modal.getParent();
        core.corePort.toast(core.main.getString(
                R.string.error_network), Toast.LENGTH_SHORT, 0, 0, 0);
        isLockFavor = false;
    }

    /**
     * The add label is kept in one place, used both in onLoad and after a successful delete.
     */
    private int getFavorButton() {
        return R.string.info_favorite;
    }
}
