/*
 * Lets the user pick files from their own cloud storage (driverType 0) for a chat, in a single
 * RecyclerView. loadFiles sends a storage.list request, and onLoadFiles fills the adapter, marking
 * as checked whatever the OnSelectFileListener reports in getSelected. Opening a folder pushes the
 * current parentId onto mPath. onBackPressed pops mPath until it is empty and then finishes the
 * activity. isLock and isReloadPending make sure only the reply to the latest request is shown.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.OnSelectFileListener;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class AuxiChatSelectMyFile implements AuxiPort, BaseQuickAdapter.OnItemChildClickListener {
    private CoreActivity main;
    private FixCoreView core;

    private CloudExplorerAdapter mAdapter;
    /**
     * Parent ids to return to; the root is pushed as null, because parentId starts null.
     */
    private Stack<String> mPath;

    private String parentId;
    /**
     * True while a storage.list request is pending. isReloadPending records that another load was
     * asked for during that time.
     */
    private boolean isLock;
    private boolean isReloadPending;

    private OnSelectFileListener mOnSelectFileListener;

    @Override
    public View onLoad(Object parent, int width, int height, JsonModal in) {
        // parent must be a FixCoreView, or the cast throws ClassCastException.
        core = (FixCoreView)parent;
        main = core.main;

        mPath = new Stack<>();

        return initView();
    }

    private RecyclerView initView() {
        RecyclerView recyclerView = new RecyclerView(main);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(main));
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.getItemAnimator().setChangeDuration(0);

        mAdapter = new CloudExplorerAdapter(main, new ArrayList<StorageInfo>());
        mAdapter.setAllowFolderChecked(false);
        mAdapter.setMultiSelect(true);
        mAdapter.setAllowFolderChecked(false);
        mAdapter.setOnItemChildClickListener(this);

        recyclerView.setAdapter(mAdapter);

        return recyclerView;
    }

    public void setOnSelectFileListener(OnSelectFileListener onSelectFileListener) {
        mOnSelectFileListener = onSelectFileListener;
    }

    /**
     * Must be called once by the host to show the root, since parentId starts null. Calls made
     * while a request is pending are deferred until it answers.
     */
    public void loadFiles() {
        if (isLock) {
            isReloadPending = true;
            return;
        }
        isLock = true;
        JsonModal in = new JsonModal(false);
        in.put("driverType", 0);
        in.put("entryId", parentId);
        // MAX_VALUE requests the whole folder in one reply, with no paging.
        in.put("count", Integer.MAX_VALUE);
        AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.list", in, this);
    }
    public void onLoadFiles(Object out) {
        // A reply that arrives after a newer load was requested is dropped, and the newer load is
        // sent, so a stale folder never replaces the one the user opened last.
        if (isReloadPending) {
            isReloadPending = false;
            isLock = false;
            loadFiles();
            return;
        }
        if (out != null) {
            JsonModal json = (JsonModal) out;
            // Without an "entry" object the list is cleared; json.pop() after reading balances the
            // asModal call.
            JsonModal items = json.asModal("entry");
            if (items != null) {
                if (mOnSelectFileListener != null) {
                    mAdapter.setNewData(new ArrayList<>(Arrays.asList((StorageInfo [])json.toArray(StorageInfo.class))),
                            mOnSelectFileListener.getSelected());
                }
                json.pop();
            } else {
                mAdapter.setNewData(null);
            }
        } else {
            // A null reply is treated as a network failure: the list is emptied and a toast is
            // shown.
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        isLock = false;
    }

    public void onBackPressed() {
        // At the root, back closes the activity; otherwise the previous folder is reloaded.
        if (mPath.isEmpty()) {
            main.finish();
        } else {
            parentId = mPath.pop();
            mAdapter.setNewData(null);
            loadFiles();
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo info = (StorageInfo) adapter.getItem(position);
        if (info == null) return;
        if (info.getEtype() == 0) {//文件夹
            // Root → A → B leaves mPath as [null, A] with parentId B, so two back presses return
            // to A and then to the root.
            mPath.add(parentId);
            parentId = info.getId();
            mAdapter.setNewData(null);
            loadFiles();
        } else {
            // With no listener set, file taps do nothing; otherwise the listener is told first and
            // then the row's check is toggled.
            if (mOnSelectFileListener != null) {
                mOnSelectFileListener.onTrigger(info);
                mAdapter.triggerSelect(info);
            }
        }
    }
}
