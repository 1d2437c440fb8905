/*
 * Lets the user pick files from an organisation's cloud storage for a chat, using one RecyclerView
 * in two stages. Entries from storage.listEntry fill mEntryAdapter. Tapping an entry stores its
 * org id as driverId, swaps in mAdapter and lists that drive's root through storage.list. Folders
 * are entered by pushing the current parentId onto mPath. onBackPressed pops mPath, then returns
 * to the entry list, then finishes the activity. File taps go to the OnSelectFileListener, whose
 * getSelected result also marks the checked rows each time a listing arrives.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudEntryAdapter;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.EntrySection;
import com.elleno.onetalk.fix.cloud.OnSelectFileListener;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class AuxiChatSelectCorpFile implements AuxiPort, BaseQuickAdapter.OnItemChildClickListener {
    public boolean isFirst = true;

    private CoreActivity main;
    private FixCoreView core;

    private RecyclerView mRvList;
    private CloudEntryAdapter mEntryAdapter;
    private CloudExplorerAdapter mAdapter;
    /**
     * Parent ids to return to, most recent on top; the drive root is pushed as null.
     */
    private Stack<String> mPath;

    private String driverId;
    /**
     * Folder currently listed; null means the root of driverId.
     */
    private String parentId;

    /**
     * True while a storage.list request is pending. Set in loadFiles and cleared in onLoadFiles,
     * whatever the result.
     */
    private boolean isLock;
    private boolean isReloadPending;
    /**
     * True while the entry list is shown; onBackPressed uses it to choose between returning to the
     * entries and finishing.
     */
    private boolean isEntry = true;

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
        mRvList = new RecyclerView(main);
        mRvList.setHasFixedSize(true);
        mRvList.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        mRvList.setLayoutManager(new LinearLayoutManager(main));
        mRvList.getItemAnimator().setChangeDuration(0);
        mRvList.setNestedScrollingEnabled(false);
        mRvList.getItemAnimator().setChangeDuration(0);

        mAdapter = new CloudExplorerAdapter(main, new ArrayList<StorageInfo>());
        mAdapter.setAllowFolderChecked(false);
        mAdapter.setMultiSelect(true);
        mAdapter.setAllowFolderChecked(false);
        mAdapter.setOnItemChildClickListener(this);

        mEntryAdapter = new CloudEntryAdapter(R.layout.item_cloud_entry,
                R.layout.item_cloud_entry_section, new ArrayList<EntrySection>());
        // A null item from an out-of-range position is ignored; otherwise the view switches to the
        // file list of that entry's drive.
        mEntryAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                EntrySection entrySection = (EntrySection) adapter.getItem(position);
                if (entrySection == null) return;
                driverId = entrySection.t.getOrgId();
                isEntry = false;
                mRvList.setAdapter(mAdapter);
                loadFiles();
            }
        });

        mRvList.setAdapter(mEntryAdapter);

        return mRvList;
    }

    public void setOnSelectFileListener(OnSelectFileListener onSelectFileListener) {
        mOnSelectFileListener = onSelectFileListener;
    }

    /**
     * The host calls this to fill the entry list; filterCorp asks storage.listEntry for
     * organisation entries, and the reply arrives in onUpdateEntry.
     */
    public void loadEntry() {
        JsonModal in = new JsonModal(false);
        in.put("filterCorp", true);
        AjwxUtil.runAjwxTask(main, "onUpdateEntry@storage.listEntry", in, this);
    }
    public void onUpdateEntry(Object out) {
        // A null reply keeps the entries already shown.
        if (out != null) {
            mEntryAdapter.setNewData((List<EntrySection>) out);
        }
    }


    /**
     * Every listing uses driverType 1 with the chosen driverId and parentId.
     */
    private void loadFiles() {
        // Defers the call while a request is pending, so two responses never overlap.
        if (isLock) {
            isReloadPending = true;
            return;
        }
        isLock = true;
        JsonModal in = new JsonModal(false);
        in.put("driverType", 1);
        in.put("driverId", driverId);
        in.put("entryId", parentId);
        // MAX_VALUE requests the whole folder in one reply, with no paging.
        in.put("count", Integer.MAX_VALUE);
        AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.list", in, this);
    }
    public void onLoadFiles(Object out) {
        // If another load was requested while this one was pending, the reply is discarded and a
        // fresh request is sent. For example, opening folder A and then folder B quickly drops A's
        // reply and lists B.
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
        // Reached on every path except the reload above, so the lock is always released before the
        // next request.
        isLock = false;
    }

    public void onBackPressed() {
        // Folder levels are unwound first. Leaving the drive root shows the entries again. Only
        // from the entry list does back close the activity.
        if (!mPath.isEmpty()) {
            parentId = mPath.pop();
            mAdapter.setNewData(null);
            loadFiles();
        } else if (!isEntry) {
            isEntry = true;
            mRvList.setAdapter(mEntryAdapter);
        } else {
            main.finish();
        }
    }

    @Override public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo info = (StorageInfo) adapter.getItem(position);
        if (info == null) return;
        if (info.getEtype() == 0) {//文件夹
            // The current folder is saved before descending. Root → A → B leaves mPath as [null,
            // A] with parentId B, and two back presses return to A, then to the root.
            mPath.add(parentId);
            parentId = info.getId();
            // The old rows are cleared right away, so they cannot be tapped while the new listing
            // loads.
            mAdapter.setNewData(null);
            loadFiles();
        } else {
            // With no listener set, file taps neither notify anyone nor toggle the row's check.
            if (mOnSelectFileListener != null) {
                mOnSelectFileListener.onTrigger(info);
                mAdapter.triggerSelect(info);
            }
        }
    }
}
