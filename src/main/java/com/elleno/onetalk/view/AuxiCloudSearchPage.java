/*
 * Searches cloud storage and lists matches in a paged RecyclerView, with a quick mode fetching
 * five results and a full mode fetching a screenful per page. Search text arrives through
 * onMessage, loadFiles sends an asynchronous "storage.search" request, and onLoadFiles fills the
 * adapter; isLock allows one request at a time, and isStale drops a reply that a newer search has
 * overtaken. Tapping a row opens the cached file or starts a CDN download whose completion returns
 * as the "cdn_download" message. The row menu stores the item in mCache for rename, delete and
 * sharing, and a successful rename or delete reloads the first page.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AuxiCloudSearchPage implements AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.RequestLoadMoreListener,
        BaseQuickAdapter.OnItemChildClickListener, PopupMenu.OnMenuItemClickListener {
    private FixCoreView core;
    private CoreActivity main;

    private CloudExplorerAdapter mAdapter;
    private int pageSize;
    private int from;
    /**
     * Cleared once a page returns fewer than pageSize items; onLoadMoreRequested then stops asking
     * for more.
     */
    private boolean hasNext = true;
    /**
     * Held from a request until its reply; shared by searches, rename and delete, so at most one
     * runs at a time.
     */
    private boolean isLock;
    /**
     * Set when a new search starts while a request is still out, so that reply is discarded.
     */
    private boolean isStale;
    /**
     * Item chosen from the row menu; rename, delete and the share actions work on it, and it is
     * cleared after use or cancel.
     */
    private StorageInfo mCache;

    private String ctype;
    private String keywords;
    private int driverType;
    private String driverId;
    private boolean isQuick;


    public View onLoad(Object owner, int w, int h, JsonModal data) {
        AuxiModal auxi = new AuxiModal(owner);
        main = auxi.getMain();
        core = new FixCoreView(main);

        ctype = data.optString("ctype");
        driverType = data.optInt("driverType");
        driverId = data.optString("driverId");

        core.getScaledLayout(R.layout.auxi_cloud_entry_page, core, true);
        core.setQuickGestureMode(1);
        core.setAgency(this);
        core.parent = auxi.getParent();
        initView();
        return core;
    }

    private void initView() {
        RecyclerView rvEntry = (RecyclerView) core.findViewById(R.id.rv_entry);
        rvEntry.setNestedScrollingEnabled(false);
        rvEntry.setLayoutManager(new LinearLayoutManager(main));
        rvEntry.addItemDecoration(new ItemDividerDecoration(main, 1));
        rvEntry.setHasFixedSize(true);
        mAdapter = new CloudExplorerAdapter(main, new ArrayList<StorageInfo>());
        mAdapter.setOnItemChildClickListener(this);
        mAdapter.setOnLoadMoreListener(this, rvEntry);
        rvEntry.setAdapter(mAdapter);
    }

    @Override
    public void onShow(View view) {
        // One page fills the view with 56dp rows: a 1680px view at density 3 gives ceil(1680 /
        // 168) = 10 items per page.
        pageSize = (int) Math.ceil(core.getHeight() * 1.0f / (56f * CoreActivity.DEVICE_DENSITY));
        main.baseLayout.post("", "$b");
    }

    @Override
    public void onMessage(View source, String message, String entry) {
        if (TextUtils.equals(entry, "search.2")) {
            // loadFiles returns early while a request is out, so marking it stale is what makes
            // onLoadFiles rerun the search with these keywords.
            isStale = isLock;
            hasNext = true;
            from = 0;
            isQuick = true;
            keywords = message;
            // Empty text clears the list without a request.
            if (TextUtils.isEmpty(message)) {
                mAdapter.setNewData(null);
            }else {
                loadFiles();
            }
        }else if (TextUtils.equals(entry, "search.1")) {
            isStale = isLock;
            hasNext = true;
            from = 0;
            isQuick = false;
            keywords = message;
            if (TextUtils.isEmpty(message)) {
                mAdapter.setNewData(null);
            }else {
                loadFiles();
            }
        } else if (TextUtils.equals(entry, "cdn_download")) {
            if (TextUtils.isEmpty(message)) {
                core.showTextToast("文件下载失败");
                return;
            }
            String type = "";
            String[] extras;
            int index = message.indexOf("\t");
            if (index != -1) {
                type = message.substring(0, index);
                extras = message.substring(index + 1).split("\t");
                // For "/c/a.jpg\t1\tU\t2048", extras is ["1", "U", "2048"], so the image opens
                // with key U and size 2048.
                int etype = Integer.parseInt(extras[0]);
                if (etype == 1) {
                    if (extras.length > 1) {
                        FixUtil.openImage(core, type, extras[1], Long.parseLong(extras[2]));
                    }else {
                        FixUtil.openImage(core, type, null, 0L);
                    }
                    return;
                } else if (etype == 10) {
                    openVideo(type);
                    return;
                }
            }else {
                type = message;
            }
            // With no tab, or a type other than image and video, the path is opened as a plain
            // file; if it is missing nothing happens.
            openFile(type);
        } else if (TextUtils.equals(entry, "send_to_user")) {
            // The message is a JSON array of chat targets, each with a uid and type, and the
            // content comes from the item in mCache.
            if (message == null || mCache == null) return;

            JsonModal info = new JsonModal(false);
            info.put("content", mCache.getTitle());
            if (mCache.getItemType() == 3) { //image
                info.put("ctype", 1);
                info.push("extras", false);
                {
                    info.put("s_url", mCache.getSurl());
                    info.put("url", mCache.getUrl());
                    info.put("size", mCache.getSize());
                }
                info.pop();
            }else if (mCache.getItemType() == 4) {
                // Video messages carry the formatted size as their text and the rotation from the
                // item's extras.
                info.put("ctype", 10);
                info.put("content", CloudExplorerAdapter.convertStorage(mCache.getSize()));
                info.push("extras", false);
                {
                    info.put("s_url", mCache.getSurl());
                    info.put("size", mCache.getSize());
                    info.put("url", mCache.getUrl());

                    if(mCache.getExtras() != null) {
                        info.put("rotate", mCache.getExtras().opt("rotate"));
                    }
                }
                info.pop();
            } else {//file
                info.put("ctype", 2);
                info.push("extras", false);
                {
                    info.put("url", mCache.getUrl());
                }
                info.pop();
            }
            JsonModal plans = new JsonModal(message);
            int count = plans.length(), i = 0;
            // With several targets the message is serialized once and rebuilt after each send, so
            // each later send starts from the same content rather than the object passed to the
            // previous send.
            String simple = count > 1 ? info.toGeneric().toString() : null;
            while (i < count) {
                // Enters element i of the target array; the pop below leaves it before the next
                // one.
                plans.ofModal(i++);
                ChatHandler.sendToChat(main, plans.optString("uid"), plans.optInt("type"), info);
                if (simple != null) info = new JsonModal(simple);
                plans.pop();
            }
            core.showTextToast("分享成功");
        } else if (TextUtils.equals(entry, "select_user_share")) {
            // The share record is read from the activity's shared slot "cloud_share" and sent as a
            // type-11 message to every chosen target.
            StorageEntryShareInfo shareInfo = (StorageEntryShareInfo) main.getShared("cloud_share", true);
            if (message == null || shareInfo == null) return;

            JsonModal info = new JsonModal(false);
            info.put("ctype", 11);
            info.put("content", shareInfo.getTitle());
            info.push("extras", shareInfo);
            info.pop();

            JsonModal plans = new JsonModal(message);
            int count = plans.length(), i = 0;
            String simple = count > 1 ? info.toGeneric().toString() : null;
            while (i < count) {
                plans.ofModal(i++);
                ChatHandler.sendToChat(main, plans.optString("uid"), plans.optInt("type"), info);
                if (simple != null) info = new JsonModal(simple);
                plans.pop();
            }
            core.showTextToast("分享成功");
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo storage = (StorageInfo) adapter.getData().get(position);
        // The menu only acts on mCache, so the tapped item is stored here for whichever menu
        // action follows.
        if (view.getId() == R.id.iv_more) {
            showPopupMenu(view, R.menu.menu_cloud_files_limited);
            mCache = storage;
        }else if (view.getId() == R.id.content) {
            if (storage.getItemType() == 4) {
                String url = storage.getUrl();
                String path = CdnUploadTask.getCachePath(main, url);
                // A cached video opens at once; otherwise it is downloaded with key "10" and
                // opened when "cdn_download" arrives.
                if (!openVideo(path)) {
                    String uniqueKey = String.valueOf(10);
                    TaskDispatcher.push(new CdnDownloadTask(main, url, uniqueKey));
                    core.showTextToast("文件正在下载");
                }
            } else if (storage.getItemType() == 3) {
                String url = storage.getUrl();
                String urlL = storage.getSurl();
                long size = storage.getSize();
                File file = new File(CdnUploadTask.getCachePath(main, url));
                // A cached full image opens directly; failing that, a cached preview opens with
                // the full URL and size as key; otherwise the preview, or the full image when
                // there is none, is downloaded.
                if (file.exists()) {
                    FixUtil.openImage(core, file.getAbsolutePath(), null, 0);
                    return;
                }
                String key = url;
                if (urlL != null) {
                    file = new File(CdnUploadTask.getCachePath(main, urlL));
                    if (file.exists()) {
                        FixUtil.openImage(core, file.getAbsolutePath(), key, size);
                        return;
                    }
                    key = urlL;
                }
                String uniqueKey;
                if (urlL == null) {//不存在预览图
                    uniqueKey = String.valueOf(1);
                } else {//存在预览图
                    // With a preview the key is "1\t<url>\t<size>", so the completion message can
                    // pass the full URL and size on to the image viewer.
                    uniqueKey = String.format(Locale.US, "%d%s%s%s%d", 1, "\t", url, "\t", size);
                }
                TaskDispatcher.push(new CdnDownloadTask(main, key, uniqueKey));
                core.showTextToast("文件正在下载");
            } else if (storage.getEtype() == 1) {
                String url = storage.getUrl();
                String path = CdnUploadTask.getCachePath(main, url);
                if (!openFile(path)) {
                    // Other files are downloaded without a key, so their completion message is
                    // just the path and goes to openFile.
                    TaskDispatcher.push(new CdnDownloadTask(main, url));
                    core.showTextToast("文件正在下载");
                }
            }
        }
    }



    @Override
    public void onLoadMoreRequested() {
        if (hasNext) {
            loadFiles();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_rename:
                rename();
                return true;
            case R.id.menu_delete:
                delete();
                return true;
            case R.id.menu_share_to_chat:
                selectUser();
                return true;
            case R.id.menu_share_to_cloud:
                if(mCache != null ) AuxiCloudShare.layout(core, mCache);
                return true;
            default:
                return false;
        }
    }

    private void selectUser() {
        JsonModal cfg = new JsonModal(false);
        cfg.put("entry", "send_to_user");
        main.setShared("select_user", cfg);
        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
    }

    /**
     * Calls made while a request is out are ignored; onMessage relies on isStale to retry them.
     */
    private void loadFiles() {
        if (isLock) return;
        isLock = true;

        JsonModal param = new JsonModal(false);
        param.put("driverType", this.driverType);
        param.put("driverId", this.driverId);
        // Quick searches ask for five items, full searches for one screen (pageSize).
        param.put("count", this.isQuick ? 5 : this.pageSize);
        param.put("from", this.from);
        param.put("ctype", this.ctype);
        param.put("keywords", this.keywords);
        // The "onLoadFiles@" prefix routes the reply to onLoadFiles on this object.
        AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.search", param, this);
    }

    public void onLoadFiles(Object result) {
        if (isStale) {
            // The answer belongs to an earlier search, so it is dropped and the current one runs.
            isStale = false;
            isLock = false;
            if (!TextUtils.isEmpty(keywords)) loadFiles();
            return;
        }
        if (result != null) {
            JsonModal plans = (JsonModal) result;
            // Results sit under an "entry" array; entering it is undone by the pop below.
            if (plans.asModal("entry") != null) {
                List<StorageInfo> data = new ArrayList<>(Arrays.asList((StorageInfo[]) plans.toArray(StorageInfo.class)));
                // from is zero for a new search and after rename or delete, which replaces the
                // list; otherwise the page is appended.
                if (this.from == 0) {
                    mAdapter.setNewData(data);
                } else {
                    mAdapter.addData(data);
                }
                this.from += data.size();
                // Full-page example with pageSize 10: 10 results set from to 10 and keep loading;
                // a later 4 set it to 14 and end. A quick search gets at most five, so it ends
                // unless pageSize is 5.
                this.hasNext = data.size() == pageSize;
                if (this.hasNext) {
                    mAdapter.loadMoreComplete();
                } else {
                    mAdapter.loadMoreEnd(true);
                }
                plans.pop();
                isLock = false;
                return;
            }
            // A reply without "entry" ends paging, and on a first page it also empties the list.
            if (this.from == 0) mAdapter.setNewData(null);
            hasNext = false;
            mAdapter.loadMoreEnd(true);
        }else {
            // No reply at all empties the list and shows a network error toast.
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        isLock = false;
    }



    /**
     * Sends the delete request for the item in mCache and clears mCache; onOperate takes the
     * reply.
     */
    private void submitOperate() {
        if (isLock) return;
        if (mCache == null) return;
        isLock = true;

        JsonModal info = new JsonModal(false);
        info.put("driverType", this.driverType);
        info.put("entryIds", mCache.getId());
        AjwxUtil.runAjwxTask(main, "onOperate@storage.delete", info, this);
        mCache = null;
    }

    public void onOperate(Object result) {
        // Rename and delete both report here, and a result of 0 means success, which triggers a
        // reload from the first item.
        if (result != null && ((Integer) result) == 0) {
            isLock = false;
            this.from = 0;
            loadFiles();
        }else {
            core.showTextToast("操作失败");
            isLock = false;
        }
    }

    private void rename() {
        if (mCache == null) return;
        ContextThemeWrapper ctw = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        int margin = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        final EditText editText = new EditText(ctw);
        editText.setText(mCache.getTitle());
        // select the name without its extension, or the whole name if there is none
        int dot = mCache.getTitle().lastIndexOf(".");
        // For "report.pdf" the dot is at 6, so "report" is selected.
        editText.setSelection(0, dot < 0 ? mCache.getTitle().length() : dot);
        editText.setHint("请输入名称");
        AlertDialog dialog = new AlertDialog.Builder(ctw)
                .setMessage("重命名")
                .setView(editText, margin, 0, margin, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The lock stays held until onOperate replies; an empty name or one
                        // starting with a dot releases it and drops mCache.
                        isLock = true;
                        String title = editText.getText().toString();
                        if (TextUtils.isEmpty(title) || title.startsWith(".")) {
                            core.showTextToast("文件名不能为空");
                            mCache = null;
                            isLock = false;
                            return;
                        }

                        JsonModal param = new JsonModal(false);
                        param.put("entryId", mCache.getId());
                        param.put("title", title);
                        AjwxUtil.runAjwxTask(main, "onOperate@storage.update", param, AuxiCloudSearchPage.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        AuxiCloudExplorerPage.requestShowSoftKeyBoard(main, dialog, editText);
        dialog.show();
    }

    private void delete() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        if (mCache == null) return;
        new AlertDialog.Builder(ctw)
                .setMessage("确定要删除该文件吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitOperate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling forgets the chosen item so later menu actions need a new
                        // selection.
                        mCache = null;
                    }
                })
                .show();
    }




    private void showPopupMenu(View view, int menuId) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        PopupMenu popup = new PopupMenu(ctw, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(menuId, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Returns true whenever the file exists, even if no app can open it (a toast is shown then);
     * false only when it is missing, which tells callers to download it.
     */
    private boolean openFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), URLConnection.guessContentTypeFromName(file.getName()));
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false when the file is not cached, so the caller can download it instead.
     */
    private boolean openVideo(String path) {
        File file = new File(path);
        if (file.exists()) {
            FixUtil.openVideo(core, path);
            return true;
        }
        return false;
    }
}
