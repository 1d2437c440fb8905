/*
 * Lists the cloud-storage entries of one content type (ctype) on one driver, pages them in and
 * acts on them. onLoad reads driverType and ctype, and initView picks a three-column grid for
 * "image" or a divided list for anything else. The "loaded" message sizes a page and starts the
 * first "storage.search" request, which is answered in onLoadFiles. Tapping an item opens its
 * cached file or queues a CDN download, whose completion comes back as a "cdn_download" message.
 * The more menu stores its entry in mCache for sharing, renaming and deleting. isLock is shared by
 * loading, deleting and renaming so that only one request runs at a time.
 */
package com.elleno.onetalk.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixPullDown;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.CloudFilterAdapter;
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

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AuxiCloudFilterPage implements AuxiPost, AuxiPort, BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.RequestLoadMoreListener, BaseQuickAdapter.OnItemChildClickListener,
        PopupMenu.OnMenuItemClickListener {
    /**
     * Number of columns in the image grid. pageSize is also derived from it.
     */
    private static final int SPAN_SIZE = 3;

    private CoreActivity main;
    private FixCoreView core;

    private String ctype;
    /**
     * driverType and ctype come from the page data and go with every search, delete and
     * search-page request.
     */
    private int driverType;

    private CloudFilterAdapter mAdapter;
    /**
     * True while the last page came back full. onLoadMoreRequested loads only while it is set.
     */
    private boolean hasNext = true;
    private boolean isLock;

    private FixPullDown mPullDown;
    /**
     * Offset of the next page to request. It is reset to 0 on pull-down and after a delete, so
     * that the result replaces the list.
     */
    private int from;
    private int pageSize;
    /**
     * The entry whose more menu was opened last. It is cleared when a delete is submitted or
     * cancelled and when a rename is rejected.
     */
    private StorageInfo mCache;

    @Override
    public View onLoad(final Object handle, final int w, final int h, final JsonModal data) {
        final AuxiModal aim = new AuxiModal(handle);
        main = aim.getMain();

        driverType = data.optInt("driverType");
        ctype = data.optString("ctype");

        core = new FixCoreView(main);
        core.parent = aim.getParent();
        core.getScaledLayout(R.layout.auxi_cloud_filter_page, core, true);
        core.setAgency(this);
        core.setQuickGestureMode(1);

        initView();
        return core;
    }

    private void initView() {
        RecyclerView rv_filter = (RecyclerView) core.findViewById(R.id.rv_filter);
        rv_filter.setNestedScrollingEnabled(false);
        // A change duration of zero turns off the change animation, so rebinding an item does not
        // flash.
        rv_filter.getItemAnimator().setChangeDuration(0);
        RecyclerView.ItemDecoration spacesItemDecoration;
        // Image grids get spacing around their cells, and other lists get vertical dividers.
        if (TextUtils.equals(ctype, "image")) {
            spacesItemDecoration = new GridSpacesItemDecoration(core.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical_half), SPAN_SIZE, false);
        } else {
            spacesItemDecoration = new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL);
        }
        rv_filter.addItemDecoration(spacesItemDecoration);
        RecyclerView.LayoutManager rvLayoutManager;
        if (TextUtils.equals(ctype, "image")) {
            rvLayoutManager = new GridLayoutManager(main, SPAN_SIZE);
        } else {
            rvLayoutManager = new LinearLayoutManager(main);
        }
        rv_filter.setLayoutManager(rvLayoutManager);

        mAdapter = new CloudFilterAdapter(main, new ArrayList<StorageInfo>());
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemChildClickListener(this);
        mAdapter.setOnLoadMoreListener(this, rv_filter);
        rv_filter.setAdapter(mAdapter);
    }

    @Override
    public void onMessage(View view, String message, String event) {
        if (TextUtils.equals(event, "loaded")) {
            int h = core.getHeight();
            int w = core.getWidth();
            if (TextUtils.equals(ctype, "image")) {
                // Divides the height by the width of one grid cell: with h=1800 and w=1080 a cell
                // is 360 wide, so pageSize = ceil(1800/360) = 5.
                pageSize = (int) (Math.ceil(h * 1.0f / (w * 1.0f / SPAN_SIZE)));
            } else {
                // Assumes rows 56dp tall: with density 3 and h=1800, a row is 168px and pageSize =
                // ceil(10.7) = 11.
                pageSize = (int) Math.ceil(h * 1.0f / (CoreActivity.DEVICE_DENSITY * 56.0f));
            }
            // The pull-down and the first load wait until the page is measured, because pageSize
            // depends on its size.
            mPullDown = new FixPullDown();
            mPullDown.onLoad(core);
            core.setPullDownEvent(mPullDown);
            loadFiles();
        } else if (TextUtils.equals(event, "pull_wait")) {
            // While a request is running, a pull is answered with status 2 on the pull-down.
            // Otherwise the list reloads from offset 0.
            if (isLock) mPullDown.setStatus(2, 0);
            else {
                from = 0;
                loadFiles();
            }
        } else if (TextUtils.equals(event, "cdn_download")) {
            if (TextUtils.isEmpty(message)) core.showTextToast("文件下载失败");
            else {
                // The message is a file path, optionally followed by a tab and tab-separated
                // options written in onItemClick. For example, "path\t1\turl\t2048" gives opts
                // ["1", "url", "2048"] and opens the image at path along with url and size 2048.
                int index = message.indexOf("\t");
                if (index != -1) {
                    String opts[] = message.substring(index + 1).split("\t");
                    message = message.substring(0, index);
                    final int type = Integer.parseInt(opts[0]);
                    if (type == 1) {
                        // A bare "1" means the full image was downloaded, so no alternate url or
                        // size is passed.
                        if (opts.length > 1) FixUtil.openImage(core, message, opts[1], Long.parseLong(opts[2]));
                        else FixUtil.openImage(core, message, null, 0);
                        return;
                    } else if (type == 10) {
                        openVideo(message);
                        return;
                    }
                }
                // A message without a tab, or with a type other than 1 or 10, is opened as a plain
                // file.
                openFile(message);
            }
        } else if (TextUtils.equals(event, "search")) {
            // Opens AuxiCloudSearchPage limited to the same driver and content type, under a
            // search title bar.
            JsonModal mParam = new JsonModal(false);
            mParam.put("driverType", driverType);
            mParam.put("ctype", ctype);
            JsonModal iParam = new JsonModal(false);
            iParam.put("key", "AuxiTitleBarT9");
            iParam.put("entry", "search");
            iParam.put("text", "搜索");
            FixUtil.openPage(core, AuxiCloudSearchPage.class, iParam, mParam);
        } else if (TextUtils.equals(event, "send_to_user")) { // 转发文件到会话
            // message is a JSON array of recipients with uid and type. mCache is the entry chosen from
            // the item's more menu. If either is missing, nothing is sent.
            if (message == null || mCache == null) return;

            JsonModal genParam = new JsonModal(false);
            genParam.put("content", mCache.getTitle());
            // Item type 3 is sent as chat ctype 1 with its thumbnail url, url and size. Type 4 is
            // sent as ctype 10, with the size text as content and any rotate value from extras.
            // Every other item is sent as ctype 2 with only its url.
            if (mCache.getItemType() == 3) {
                genParam.put("ctype", 1);
                genParam.push("extras", false);
                genParam.put("s_url", mCache.getSurl());
                genParam.put("url", mCache.getUrl());
                genParam.put("size", mCache.getSize());
                genParam.pop();
            } else if (mCache.getItemType() == 4) {
                genParam.put("content", CloudExplorerAdapter.convertStorage(mCache.getSize()));
                genParam.put("ctype", 10);
                genParam.push("extras", false);
                genParam.put("s_url", mCache.getSurl());
                genParam.put("size", mCache.getSize());
                genParam.put("url", mCache.getUrl());
                if (mCache.getExtras() != null)
                    genParam.put("rotate", mCache.getExtras().opt("rotate"));
                genParam.pop();
            } else {
                genParam.put("ctype", 2);
                genParam.push("extras", false);
                genParam.put("url", mCache.getUrl());
                genParam.pop();
            }

            JsonModal mVector = new JsonModal(message);
            int length = mVector.length();
            // With more than one recipient, the payload is serialized once and rebuilt after each
            // send. Each later send then uses a new modal parsed from the snapshot, not the
            // instance passed to the previous call.
            String gen = length > 1 ? genParam.toGeneric().toString() : null;
            for (int i = 0; i < length; i++) {
                // ofModal(i) and pop bracket the reading of each recipient, matching the push and
                // pop pairs used to build genParam.
                mVector.ofModal(i);
                String uid = mVector.optString("uid");
                int type = mVector.optInt("type");
                ChatHandler.sendToChat(main, uid, type, genParam);

                if (gen != null) genParam = new JsonModal(gen);
                mVector.pop();
            }
            core.showTextToast("分享成功");
        } else if (TextUtils.equals(event, "select_user_share")) { // 选择分享用户
            // The share info is taken from the shared "cloud_share" slot and sent as chat ctype
            // 11, with the whole share object under extras.
            StorageEntryShareInfo mShareInfo = (StorageEntryShareInfo) main.getShared("cloud_share", true);
            if (message == null || mShareInfo == null) return;

            JsonModal genParam = new JsonModal(false);
            genParam.put("ctype", 11);
            genParam.put("content", mShareInfo.getTitle());
            genParam.push("extras", mShareInfo);
            genParam.pop();

            JsonModal mVector = new JsonModal(message);
            int length = mVector.length();
            String gen = length > 1 ? genParam.toGeneric().toString() : null;
            for (int i = 0; i < length; i++) {
                mVector.ofModal(i);
                String uid = mVector.optString("uid");
                int type = mVector.optInt("type");
                ChatHandler.sendToChat(main, uid, type, genParam);

                if (gen != null) genParam = new JsonModal(gen);
                mVector.pop();
            }

            core.showTextToast("分享成功");
        }
    }

    private void loadFiles() {
        if (isLock) return;
        isLock = true;
        JsonModal param = new JsonModal(false);
        param.put("driverType", driverType);
        param.put("count", pageSize);
        param.put("from", from);
        param.put("ctype", ctype);
        param.put("sort", "lastModified");
        param.put("desc", true);
        AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.search", param, this);
    }

    public void onLoadFiles(Object data) {
        if (data != null) {
            JsonModal mSource = (JsonModal) data;
            if (mSource.asModal("entry") != null) {
                List<StorageInfo> entries = new ArrayList<>(Arrays.asList((StorageInfo[]) mSource.toArray(StorageInfo.class)));
                // The first page replaces the list and later pages are appended. from then moves
                // forward by the number of entries received.
                if (from == 0) mAdapter.setNewData(entries);
                else mAdapter.addData(entries);
                from += entries.size();
                // A full page means more may follow. With pageSize 11 and 7 entries received,
                // hasNext becomes false and load-more ends.
                hasNext = entries.size() == pageSize;
                if (hasNext) mAdapter.loadMoreComplete();
                else mAdapter.loadMoreEnd(true);
                mSource.pop();
            } else {
                // A reply without "entry" clears the list only on the first page. Later pages keep
                // the items already shown.
                if (from == 0) mAdapter.setNewData(null);
                hasNext = false;
                mAdapter.loadMoreEnd(true);
            }
        } else {
            // A failed request clears the whole list, even when loading a later page.
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        // Reached on every path, so the pull-down always stops and the lock is always released.
        mPullDown.setStatus(1, -2);
        isLock = false;
    }

    private void submitOperate() {
        if (isLock) return;
        if (mCache == null) return;
        isLock = true;
        JsonModal vfsParam = new JsonModal(false);
        vfsParam.put("driverType", driverType);
        vfsParam.put("entryIds", mCache.getId());
        AjwxUtil.runAjwxTask(main, "onOperate@storage.delete", vfsParam, this);
        // The selection is dropped as soon as the request is queued. onOperate does not need it.
        mCache = null;
    }

    /**
     * Handles both delete and rename results. On status 0 the lock is released before loadFiles is
     * called, because loadFiles returns early while isLock is set. A null or nonzero status
     * reports a failure.
     */
    public void onOperate(Object data) {
        if (data != null) {
            int status = (int) data;
            if (status == 0) {
                isLock = false;
                from = 0;
                core.showTextToast("删除成功");
                loadFiles();
                return;
            }
        }
        core.showTextToast("操作失败");
        isLock = false;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Type 4 is a video and type 3 is an image. Other items open only when etype is 1, and any
        // other etype is ignored.
        StorageInfo mEntry = (StorageInfo) (adapter.getData()).get(position);
        if (mEntry.getItemType() == 4) {
            String filePath = CdnUploadTask.getCachePath(main, mEntry.getUrl());
            if (!openVideo(filePath)) {
                String opts = String.valueOf(10);
                // The "10" option makes the later cdn_download message route to openVideo.
                TaskDispatcher.push(new CdnDownloadTask(main, mEntry.getUrl(), opts));
                core.showTextToast("文件正在下载");
            }
        } else if (mEntry.getItemType() == 3) {
            String entryUrl = mEntry.getUrl();
            String surl = mEntry.getSurl();
            long size = mEntry.getSize();
            final File file = new File(CdnUploadTask.getCachePath(main, entryUrl));
            // If the full image is cached, it opens. Otherwise a cached thumbnail opens with the
            // full url and size. If neither is cached, the thumbnail is downloaded, or the full
            // image when there is no thumbnail.
            if (file.exists()) {
                FixUtil.openImage(core, file.getAbsolutePath(), null, 0);
            } else { // download file then openImage
                String opts;
                if (surl != null) { // opt, check file exists
                    File optFile = new File(CdnUploadTask.getCachePath(main, surl));
                    if (optFile.exists()) {
                        FixUtil.openImage(core, optFile.getAbsolutePath(), entryUrl, size);
                        return;
                    }
                }
                // check entryUrl exists failed, download it
                String gotUrl = surl != null ? surl : entryUrl;
                if (surl == null) {
                    opts = String.valueOf(1);
                } else {
                    // Locale.US keeps the digits ASCII, so the later Integer and Long parsing
                    // works. For example, a size of 2048 gives "1\t<entryUrl>\t2048".
                    opts = String.format(Locale.US, "%d%s%s%s%d", 1, "\t", entryUrl, "\t", size);
                }
                TaskDispatcher.push(new CdnDownloadTask(main, gotUrl, opts));
                core.showTextToast("文件正在下载");
            }
        } else {
            if (mEntry.getEtype() == 1) { // is file
                String filePath = CdnUploadTask.getCachePath(main, mEntry.getUrl());
                if (!openFile(filePath)) {
                    // With no options, the cdn_download message has no tab and ends in openFile.
                    TaskDispatcher.push(new CdnDownloadTask(main, mEntry.getUrl()));
                    core.showTextToast("文件正在下载");
                }
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (view.getId() == R.id.iv_more) {
            showPopupMenu(view, R.menu.menu_cloud_files_limited);
            // The menu only dispatches clicks later, so mCache is already set when onMenuItemClick
            // runs.
            mCache = (StorageInfo) adapter.getItem(position);
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Once a short page has arrived, further load-more requests are ignored until a reload
        // resets hasNext.
        if (hasNext) loadFiles();
    }

    private void rename() {
        if (mCache == null) return;
        @SuppressLint("RestrictedApi") final ContextThemeWrapper dialogThemeContext = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        int hOffset = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        final EditText editText = new EditText(dialogThemeContext);
        editText.setText(mCache.getTitle());
        // select the name without its extension, or the whole name if it has none
        int dotIndex = mCache.getTitle().lastIndexOf(".");
        // Selects the name without its extension: "report.pdf" has its dot at index 6, so "report"
        // is selected. "README" has no dot and is selected whole.
        editText.setSelection(0, dotIndex < 0 ? mCache.getTitle().length() : dotIndex);
        editText.setHint("请输入名称");
        AlertDialog dialog = new AlertDialog.Builder(dialogThemeContext)
                .setMessage("重命名")
                .setView(editText, hOffset, 0, hOffset, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The lock is taken before the name is checked. It is released below for a
                        // rejected name, or later by onOperate.
                        isLock = true;
                        String title = editText.getText().toString();
                        // Names that are empty or start with a dot are rejected.
                        if (TextUtils.isEmpty(title) || title.startsWith(".")) {
                            core.showTextToast("文件名不能为空");
                            mCache = null;
                            isLock = false;
                            return;
                        }
                        JsonModal mParam = new JsonModal(false);
                        mParam.put("entryId", mCache.getId());
                        mParam.put("title", title);
                        AjwxUtil.runAjwxTask(main, "onOperate@storage.update", mParam, AuxiCloudFilterPage.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        AuxiCloudExplorerPage.requestShowSoftKeyBoard(main, dialog, editText);
        dialog.show();
    }

    private void delete() {
        @SuppressLint("RestrictedApi") final ContextThemeWrapper dialogThemeContext = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        if (mCache == null) return;
        new AlertDialog.Builder(dialogThemeContext)
                .setMessage("确定要删除该文件吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // submitOperate does nothing while another request holds the lock or when
                        // no entry is selected.
                        submitOperate();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling drops the selected entry, so a later menu action cannot act on it.
                mCache = null;
            }
        }).show();
    }

    private void showPopupMenu(final View view, int menuId) {
        @SuppressLint("RestrictedApi") final ContextThemeWrapper dialogThemeContext = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        PopupMenu popupMenu = new PopupMenu(dialogThemeContext, view);
        popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Every action works on mCache. Sharing to a chat opens a user picker, which answers
            // through the "send_to_user" event.
            case R.id.menu_share_to_chat:
                selectUser();
                return true;
            case R.id.menu_share_to_cloud:
                if (mCache != null) AuxiCloudShare.layout(core, mCache);
                return true;
            case R.id.menu_delete:
                delete();
                return true;
            case R.id.menu_rename:
                rename();
                return true;
            default:
                return false;
        }
    }

    private boolean openFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                AppUtil.openBrowser(main, ("file://" + file.getAbsolutePath()), URLConnection.guessContentTypeFromName(file.getName()));
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }
        return false;
    }

    private boolean openVideo(String filePath) {
        // Returns false when the file is not cached, so the caller starts a download instead.
        if (new File(filePath).exists()) {
            FixUtil.openVideo(core, filePath);
            return true;
        }
        return false;
    }

    private void selectUser() {
        JsonModal mParam = new JsonModal(false);
        // The "send_to_user" entry matches the event that onMessage handles for sending the
        // selected entry.
        mParam.put("entry", "send_to_user");
        main.setShared("select_user", mParam);

        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
    }
}
