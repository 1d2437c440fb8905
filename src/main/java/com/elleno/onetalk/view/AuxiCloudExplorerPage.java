/*
 * Shows one folder of a cloud drive as a list and runs its file actions: browsing into folders,
 * upload, new folder, rename, copy, move, delete, filter, sort, and sharing to chats. onLoad reads
 * the drive and folder ids from the page data, and onMessage receives the host's string messages:
 * "loaded", pull-to-refresh, download results, the file chooser, back, search and share targets.
 * Server work goes through AjwxUtil tasks whose results come back to the public on... callbacks
 * below. The isLock flag keeps those requests one at a time. mCache and action carry the chosen
 * entry ids and the pending operation from the tap or menu that picks them to submitOperate or
 * rename.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixPullDown;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.PathInfo;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.ButtonDrawable;
import com.elleno.view.CoreFree;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

/**
 * 云盘浏览页面。
 */
public class AuxiCloudExplorerPage implements
        AuxiPost,
        AuxiPort,
        CoreFree,
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        BaseQuickAdapter.OnItemChildClickListener,
        BaseQuickAdapter.OnItemChildLongClickListener {

    /**
     * Values sent as the "sort" argument of storage.list; the same field also chooses the local
     * comparator in sort(List).
     */
    private static final String SORT_BY_TITLE = "title";
    private static final String SORT_BY_LAST_MODIFIED = "lastModified";
    private static final String SORT_BY_SIZE = "size";

    private CoreActivity main;
    private FixCoreView core;
    private CloudExplorerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private TextView mTvSort;
    private TextView mTvFilter;
    private TextView mTvCount;

    private ImageView mIvAdd;

    private FixPullDown mPullDown;
    private boolean isRefresh;

    /**
     * Each PathInfo holds the title and parentId of a folder the user left by opening a subfolder;
     * "back" pops one, and an empty stack finishes the activity.
     */
    private Stack<PathInfo> mPathStack;
    private String driverId;
    private int driverType;
    /**
     * Id of the folder now shown; it is the entryId for listing and the target parentId for
     * uploads, new folders and paste.
     */
    private String parentId;
    private String mOriginTitle;

    /**
     * Pending operation code: 1 copy, 2 move, 3 delete, 4 rename, 0 none. It is read again in
     * onOperate to pick the success toast, so it must outlive the request.
     */
    private int action;

    /**
     * Ids of the entries an operation or menu acts on; single-item menus fill it with one id, and
     * multi-select copy, cut or delete fill it from the adapter's selection. Set to null once an
     * operation is sent or cancelled.
     */
    private Set<String> mCache;

    private String sort = SORT_BY_TITLE;

    private boolean isSelecting;

    /**
     * Last location reported by the file chooser, passed back to it on the next "new file" so it
     * can reopen there; null when the chooser returned nothing or "/".
     */
    private Uri lastUri;

    /**
     * Unfiltered copy of the listed entries, taken by the first filter after a load; null means no
     * filter is active.
     */
    private List<StorageInfo> mDataCache;

    /**
     * True while a list, upload or operation request is in flight; loadFiles and submitOperate
     * return early while it is set, and a pull-down release shows a status instead of reloading.
     */
    private boolean isLock;

    /**
     * Folder id that the running list request was sent for, compared with parentId when the result
     * arrives.
     */
    private String mLoadingParentId;


    /**
     * Reads driverType, driverId, parentId, title and action from the page data, builds the scaled
     * layout inside a FixCoreView and makes this page its agency. The "back" tag given to pushBack
     * matches the "back" branch of onMessage.
     */
    @Override
    public View onLoad(Object helper, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(helper);
        main = modal.getMain();
        mPathStack = new Stack<>();
        driverType = data.optInt("driverType");
        driverId = data.optString("driverId");
        parentId = data.optString("parentId");
        mOriginTitle = data.optString("title");
        action = data.optInt("action");
        core = new FixCoreView(main);
        View layout = core.getScaledLayout(R.layout.auxi_cloud_explorer_page);
        core.parent = modal.getParent();
        core.addView(layout);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        core.pushBack(this, null, "back");
        initView();
        return core;
    }

    /**
     * Binds the header views and the list. The sort label's right-hand compound drawable (index 2)
     * is tinted black and set back, and the filter label starts on "all".
     */
    private void initView() {
        mTvSort = (TextView) core.findViewById(R.id.tv_sort_type);
        mTvFilter = (TextView) core.findViewById(R.id.tv_filter);
        mTvCount = (TextView) core.findViewById(R.id.tv_count);
        Drawable drawablePin = mTvSort.getCompoundDrawables()[2];
        DrawableCompat.setTint(drawablePin, Color.BLACK);
        mTvSort.setCompoundDrawables(null, null, drawablePin, null);
        mTvSort.setOnClickListener(this);
        mTvFilter.setOnClickListener(this);
        mTvFilter.setText(main.getString(R.string.cloud_filter, main.getString(R.string.cloud_filter_all)));

        RecyclerView mRvFiles = (RecyclerView) core.findViewById(R.id.rv_files);
        mLayoutManager = mRvFiles.getLayoutManager();
        mRvFiles.setNestedScrollingEnabled(false);
        // A zero change duration makes item updates redraw in place, without the default change
        // fade.
        mRvFiles.getItemAnimator().setChangeDuration(0);
        mRvFiles.addItemDecoration(new ItemDividerDecoration(main, 1));

        // The adapter starts empty; entries come from onLoadFiles, and swipe is enabled so the
        // row's btn_delete handled in onItemChildClick can be reached.
        mAdapter = new CloudExplorerAdapter(main, new ArrayList<StorageInfo>());
        mAdapter.setOnItemChildClickListener(this);
        mAdapter.setOnItemChildLongClickListener(this);
        mAdapter.setAllowSwipe(true);
        mRvFiles.setAdapter(mAdapter);
    }

    /**
     * Creates the floating add button, square at page_button_height and inset from the
     * bottom-right corner, and puts it in the activity's base layout instead of the page, so paste
     * and multi-select modes hide it and show it again.
     */
    private void layoutFloat() {
        int size = core.getResources().getDimensionPixelOffset(R.dimen.page_button_height);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(size, size);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.bottomMargin = core.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        rlp.rightMargin = core.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        mIvAdd = new ImageView(main);
        mIvAdd.setId(R.id.iv_add);
        mIvAdd.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(mIvAdd, new ButtonDrawable(core.main
                .getResDrawable(R.drawable.round_float_button_bg)));
        mIvAdd.setImageResource(R.drawable.home_edit1);
        main.baseLayout.putView(mIvAdd, rlp);
    }

    /**
     * Dispatches host messages by the data string; the action argument carries the payload, and
     * each branch below reads it in its own format.
     */
    @Override
    public void onMessage(View view, String action, String data) {
        if (TextUtils.equals(data, "loaded")) { // 已加载完成
            layoutFloat();

            // The pull-down helper exists only after "loaded", so "pull_wait" relies on this
            // branch having run first.
            mPullDown = new FixPullDown();
            mPullDown.onLoad(core);
            core.setPullDownEvent(mPullDown);

            loadFiles();
        } else if (TextUtils.equals(data, "pull_wait")) { // 已松手
            // A release during a running request leaves the list alone and only shows a status on
            // the pull-down.
            if (isLock) {
                // 设置文本提示
                mPullDown.setStatus(2, 0);
            } else {
                // 加载网络数据
                isRefresh = true;
                loadFiles();
            }
        } else if (TextUtils.equals(data, "cdn_download")) { // 文件下载结果
            if (TextUtils.isEmpty(action)) {
                core.showTextToast("文件下载失败");
            } else {
                // A successful download reports the local path, optionally followed by
                // tab-separated fields that match the addin built in onItemChildClick. For example
                // "p\t1\tu\t2048" gives path "p", ctype 1, and image url "u" with size 2048, so a
                // downloaded thumbnail opens with its original's url and size.
                int i = action.indexOf("\t");
                if (i != -1) {
                    String[] args = action.substring(i + 1).split("\t");
                    action = action.substring(0, i);
                    int ctype = Integer.parseInt(args[0]);
                    if (ctype == 1) {
                        if (args.length > 1) {
                            FixUtil.openImage(core, action, args[1], Long.parseLong(args[2]));
                        } else {
                            FixUtil.openImage(core, action, null, 0);
                        }
                        return;
                    } else if (ctype == 10) {
                        openVideo(action);
                        return;
                    }
                }
                // Paths without a tab, and ctypes other than 1 and 10, open with an external app
                // through openFile.
                openFile(action);
            }
        } else if (TextUtils.equals(data, "cloud_new_file")) {
            // The chooser's action is "0" for a new file; any other value makes a folder.
            if (action.equals("0")) { // 新建文件
                ChatFileChooser.charles(main, 100, lastUri);
            } else { // 新建文件夹
                createFolder();
            }
        } else if (TextUtils.equals(data, "file_charles")) { // 文件选择器
            if (TextUtils.isEmpty(action)) {
                lastUri = null;
            } else {
                // The first tab-separated field is the chooser location and the rest are file
                // paths, so uploads start at index 1. Only a result with at least one path after
                // the location starts an upload.
                String[] args = action.split("\t");
                lastUri = args[0].equals("/") ? null : Uri.parse(args[0]);
                if (args.length > 1) { // 多文件上传
                    // Locking first blocks refreshes and other operations until onUploadEnd clears
                    // the flag after the last file or the first failure.
                    isLock = true;
                    // 实施分段提交上传
                    TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart",
                            new Class<?>[]{String[].class, int.class},
                            new Object[]{args, 1}, "onUploadEnd",
                            new Class<?>[]{String[].class, int.class, Object.class}));
                    core.showTextToast(main.getString(R.string.uploading_multi, 1, args.length - 1));
                }
            }
        } else if (TextUtils.equals(data, "back")) {
            // Going back reloads the parent folder from scratch; the list is emptied first so the
            // old folder's rows don't show while the request runs.
            if (!mPathStack.isEmpty()) {
                PathInfo info = mPathStack.pop();
                parentId = info.getParentId();
                mOriginTitle = info.getTitle();
                main.baseLayout.postToBehind(info.getTitle(), null);
                mAdapter.setNewData(null);
                loadFiles();
            } else {
                main.finish();
            }
        } else if (TextUtils.equals(data, "search")) {
            JsonModal info = new JsonModal(false);
            info.put("driverId", driverId);
            info.put("driverType", driverType);
            JsonModal inputEntry = new JsonModal(false);
            inputEntry.put("key", "AuxiTitleBarT9");
            inputEntry.put("entry", "search");
            inputEntry.put("text", "搜索");
            FixUtil.openPage(core, AuxiCloudSearchPage.class, inputEntry, info);
        } else if (TextUtils.equals(data, "send_to_user")) {
            // The action carries a JSON array of chat targets with uid and type. The entry shared
            // is the one id that the menu put in mCache.
            if (action == null) {
                return;
            }
            if (mCache == null || mCache.size() <= 0) {
                return;
            }
            String key = mCache.iterator().next();
            StorageInfo info = mAdapter.getItemById(key);
            if (info == null) {
                return;
            }
            JsonModal shareInfo = new JsonModal(false);
            shareInfo.put("content", info.getTitle());
            // Item type 3 is sent as ctype 1 with thumbnail, url and size, and item type 4 as
            // ctype 10 with a size text and an optional rotate value. All other entries go as
            // ctype 2 with only the url. push("extras") opens a nested object that pop closes.
            if (info.getItemType() == 3) {
                shareInfo.put("ctype", 1);
                shareInfo.push("extras", false);
                shareInfo.put("s_url", info.getSurl());
                shareInfo.put("url", info.getUrl());
                shareInfo.put("size", info.getSize());
                shareInfo.pop();
            } else if (info.getItemType() == 4) {
                shareInfo.put("content", CloudExplorerAdapter.convertStorage(info.getSize()));
                shareInfo.put("ctype", 10);
                shareInfo.push("extras", false);
                shareInfo.put("s_url", info.getSurl());
                shareInfo.put("size", info.getSize());
                shareInfo.put("url", info.getUrl());
                if (info.getExtras() != null) {
                    shareInfo.put("rotate", info.getExtras().opt("rotate"));
                }
                shareInfo.pop();
            } else {
                shareInfo.put("ctype", 2);
                shareInfo.push("extras", false);
                shareInfo.put("url", info.getUrl());
                shareInfo.pop();
            }
            JsonModal targets = new JsonModal(action);
            int len = targets.length();
            // With more than one target the message is turned into JSON once; after each send the
            // next target gets a new modal rebuilt from that JSON instead of the instance just
            // handed on.
            String genericJson = null;
            if (len > 1)
                genericJson = shareInfo.toGeneric().toString();
            for (int i = 0; i < len; i++) {
                targets.ofModal(i);
                String uid = targets.optString("uid");
                int type = targets.optInt("type");
                ChatHandler.sendToChat(main, uid, type, shareInfo);
                if (genericJson != null)
                    shareInfo = new JsonModal(genericJson);
                targets.pop();
            }
            core.showTextToast("分享成功");
        } else if (TextUtils.equals(data, "select_user_share")) {
            // The entry to share is read from the activity's shared slot "cloud_share". Its fields
            // go under extras of a ctype 11 message, sent to each target in the same way as above.
            StorageEntryShareInfo shareEntry = (StorageEntryShareInfo)
                    main.getShared("cloud_share", true);
            if (action == null || shareEntry == null)
                return;
            JsonModal shareContent = new JsonModal(false);
            shareContent.put("ctype", 11);
            shareContent.put("content", shareEntry.getTitle());
            shareContent.push("extras", shareEntry);
            shareContent.pop();

            JsonModal targets = new JsonModal(action);
            int len = targets.length();
            String genericJson = null;
            if (len > 1)
                genericJson = shareContent.toGeneric().toString();
            for (int i = 0; i < len; i++) {
                targets.ofModal(i);
                String uid = targets.optString("uid");
                int type = targets.optInt("type");
                ChatHandler.sendToChat(main, uid, type, shareContent);
                if (genericJson != null)
                    shareContent = new JsonModal(genericJson);
                targets.pop();
            }
            core.showTextToast("分享成功");
        }
    }

    /**
     * Clearing main marks the page as gone; onLoadFiles, onUploadFile and onUploadStart check it
     * and drop results that arrive after this.
     */
    @Override
    public void destroy() {
        if (mPullDown != null) {
            mPullDown.destroy();
        }
        main = null;
    }

    /**
     * Lists all entries of parentId (count is Integer.MAX_VALUE) with the current sort key. The
     * result comes back to onLoadFiles, named before the @. Does nothing while another request
     * holds the lock.
     */
    private void loadFiles() {
        if (isLock) {
            return;
        }
        isLock = true;
        // Remembers which folder this request is for, because parentId can change before the reply
        // arrives.
        mLoadingParentId = parentId;
        JsonModal modal = new JsonModal(false);
        modal.put("driverType", driverType);
        modal.put("driverId", driverId);
        modal.put("entryId", parentId);
        modal.put("count", Integer.MAX_VALUE);
        modal.put("sort", sort);
        modal.put("desc", true);
        AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.list", modal, this);
    }

    /**
     * Sends the pending copy, move or delete for the ids in mCache, joined with commas, into the
     * current folder. Paste therefore targets the folder open at the moment of paste, not the one
     * the ids were taken from.
     */
    private void submitOperate() {
        if (isLock) {
            return;
        }
        if (mCache == null) {
            return;
        }
        isLock = true;
        JsonModal args = new JsonModal(false);
        args.put("driverType", driverType);
        args.put("driverId", driverId);
        args.put("parentId", parentId);
        args.put("entryIds", TextUtils.join(",", mCache));
        switch (action) {
            case 1:
                AjwxUtil.runAjwxTask(main, "onOperate@storage.copy", args, this);
                break;
            case 2:
                AjwxUtil.runAjwxTask(main, "onOperate@storage.move", args, this);
                break;
            case 3:
                AjwxUtil.runAjwxTask(main, "onOperate@storage.delete", args, this);
                break;
        }
        // The id set is dropped once the request is sent, but action stays set because onOperate
        // reads it for the toast.
        mCache = null;
    }

    /**
     * Takes the list result, sorts it locally and replaces the adapter data. It then resets the
     * filter, updates the count and releases the lock.
     */
    public void onLoadFiles(Object data) {
        if (main == null) {
            return;
        }
        // If the user opened or left a folder while the list was loading, loadFiles returned early
        // for the new folder because of the lock. The result is dropped here and the current
        // folder is requested.
        if (!TextUtils.equals(mLoadingParentId, parentId)) {
            isLock = false;
            loadFiles();
            return;
        }
        if (data != null) {
            JsonModal result = (JsonModal) data;
            // A result without an "entry" part shows an empty folder; a null result is treated as
            // a network failure.
            if (result.asModal("entry") != null) {
                ArrayList<StorageInfo> temp = new ArrayList<>(Arrays.asList(
                        (StorageInfo[]) result.toArray(StorageInfo.class)));
                sort(temp);
                mAdapter.setNewData(temp);
                result.pop();
            } else {
                mAdapter.setNewData(null);
            }
        } else {
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        if (isRefresh) {
            isRefresh = false;
            mPullDown.setStatus(1, -2); // 设置为：完成
        }
        isLock = false;
        // New data makes the old unfiltered snapshot stale, so the filter goes back to "all".
        mDataCache = null;
        mTvFilter.setText(main.getString(R.string.cloud_filter, main.getString(R.string.cloud_filter_all)));
        mTvCount.setText(main.getResources().getString(R.string.cloud_count, mAdapter.getItemCount()));
    }

    /**
     * Builds a storage.create request for one local file (etype 1), titled with the text after the
     * last "/", into the current folder. It returns whatever runAjwxTask returns for the given act
     * string.
     */
    private Object uploadFile(String filePath, String act) {
        int index = filePath.lastIndexOf("/");
        JsonModal info = new JsonModal(false);
        info.put("path", filePath);
        info.put("driverType", driverType);
        info.put("driverId", driverId);
        info.put("parentId", parentId);
        info.put("etype", 1);
        info.put("title", filePath.substring(index + 1));
        return AjwxUtil.runAjwxTask(main, act, info, this);
    }

    /**
     * Result handler for new entries, both the folder made in createFolder and single uploads. The
     * entry is put at the top of the list and of the unfiltered snapshot, so clearing a filter
     * keeps it.
     */
    public void onUploadFile(Object result) {
        if (main == null) {
            return;
        }
        if (result != null && result instanceof JsonModal) {
            StorageInfo info = ((JsonModal) result).toClass(StorageInfo.class);
            if (mDataCache != null) {
                mDataCache.add(0, info);
            }
            mAdapter.addData(0, info);
            mLayoutManager.scrollToPosition(0);
            // Folders (etype 0) are added without a toast; other entries report success.
            if (info.getEtype() != 0) {
                core.showTextToast("上传成功");
            }
        } else {
            core.showTextToast("上传失败");
        }
        isLock = false;
    }

    /**
     * Runs on the dispatcher for each file of a multi-upload. The act string has no callback name
     * before the @, so the result is returned here instead of sent to a page callback. On success
     * it returns the paths, the next index and the result for onUploadEnd; on failure the index is
     * -1.
     */
    public Object onUploadStart(String[] filePaths, int index) {
        String path = filePaths[index];
        Object ret = uploadFile(path, "storage.create");
        if (main == null) { // 已经销毁
            return null;
        }
        if (ret != null && ret instanceof JsonModal) {
            return new Object[]{filePaths, index + 1, ret};
        } else {
            return new Object[]{filePaths, -1, ret};
        }
    }

    /**
     * Handles one finished upload: index is already one past the uploaded path. For paths {"/", a,
     * b}, the first call gets index 2, stores a, and returns {paths, 2}, which matches
     * onUploadStart's parameters for b. The next call gets 3, which equals the length, so the run
     * ends with a success toast and the lock released.
     */
    public Object onUploadEnd(String[] filePaths, int index, Object result) {
        if (index == -1) {
            core.showTextToast(R.string.uploading_error);
            isLock = false;
            return null;
        }
        StorageInfo info = ((JsonModal) result).toClass(StorageInfo.class);

        // 缓存新文件以便查看
        String newPath = filePaths[index - 1];
        // Copying the local file to the cache path for the new entry's url lets a later tap open
        // it without downloading.
        String cachePath = CdnUploadTask.getCachePath(main, info.getUrl());
        DataUtil.copyFile(newPath, cachePath);

        if (mDataCache != null) {
            mDataCache.add(0, info);
        }
        mAdapter.addData(0, info);
        mLayoutManager.scrollToPosition(0);
        if (index < filePaths.length) {
            core.showTextToast(main.getString(R.string.uploading_multi, index, filePaths.length - 1));
            return new Object[]{filePaths, index};
        } else {
            core.showTextToast("上传成功");
            isLock = false;
            return null;
        }
    }

    /**
     * Result of copy, move, delete or rename; a response of 0 means success. The lock is released
     * before loadFiles because loadFiles returns at once while it is set.
     */
    public void onOperate(Object response) {
        if (response != null && (int) response == 0) {
            isLock = false;
            switch (action) {
                case 1:
                    core.showTextToast("复制成功");
                    break;
                case 2:
                    core.showTextToast("移动成功");
                    break;
                case 3:
                    core.showTextToast("删除成功");
                    break;
            }
            // Clearing action here means a later operation must set it again.
            action = 0;
            loadFiles();
        } else {
            core.showTextToast("操作失败");
            isLock = false;
        }
    }

    /**
     * Asks for a folder name and sends storage.create with etype 0 into the current folder. An
     * empty name or one starting with "." sends nothing, and a valid one goes to onUploadFile.
     */
    private void createFolder() {
        Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        int padding = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        final EditText editText = new EditText(context);
        editText.setHint("请输入文件夹名称");
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage("新建文件夹")
                .setView(editText, padding, 0, padding, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = editText.getText().toString();
                        if (!TextUtils.isEmpty(title) && !title.startsWith(".")) {
                            isLock = true;
                            JsonModal info = new JsonModal(false);
                            info.put("driverType", driverType);
                            info.put("driverId", driverId);
                            info.put("parentId", parentId);
                            info.put("etype", 0);
                            info.put("title", title);
                            AjwxUtil.runAjwxTask(main, "onUploadFile@storage.create", info,
                                    AuxiCloudExplorerPage.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Keyboard setup has to be in place before show(), because it registers the dialog's show
        // listener.
        requestShowSoftKeyBoard(main, dialog, editText);
        dialog.show();
    }

    /**
     * Makes the dialog's edit field take focus and input. Clearing the not-focusable and
     * alt-focusable IME flags lets the dialog window hold the keyboard, and the keyboard is
     * requested only in onShow, once the dialog's window is showing.
     */
    public static void requestShowSoftKeyBoard(final CoreActivity main,
                                               final AlertDialog dialog, final EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {//监听显示后弹出软键盘
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) main
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, 1);
                }
            }
        });
    }

    /**
     * Renames the single entry in mCache through storage.update; the result goes to onOperate,
     * which then reloads the folder.
     */
    private void rename() {
        if (mCache == null || mCache.size() == 0) {
            return;
        }
        final String id = mCache.iterator().next();
        final StorageInfo info = mAdapter.getItemById(id);
        if (info == null) {
            return;
        }
        Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        int padding = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        final EditText editText = new EditText(context);
        editText.setText(info.getTitle());
        // Folders get their whole name selected; files only the part before the last dot. For
        // "report.pdf" the selection is 0 to 6, so typing replaces "report" and keeps ".pdf".
        if (info.getEtype() == 0) {
            editText.setSelection(0, info.getTitle().length());
        } else {
            int dot = info.getTitle().lastIndexOf(".");
            editText.setSelection(0, dot == -1 ? info.getTitle().length() : dot);
        }
        editText.setHint("请输入名称");
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage("重命名")
                .setView(editText, padding, 0, padding, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = editText.getText().toString();
                        // An empty name or one starting with "." is refused and the id set is
                        // dropped, so a later menu starts fresh.
                        if (TextUtils.isEmpty(title) || title.startsWith(".")) {
                            core.showTextToast("文件名不能为空");
                            mCache = null;
                        } else {
                            isLock = true;
                            JsonModal info = new JsonModal(false);
                            info.put("entryId", id);
                            info.put("title", title);
                            AjwxUtil.runAjwxTask(main, "onOperate@storage.update", info,
                                    AuxiCloudExplorerPage.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        requestShowSoftKeyBoard(main, dialog, editText);
        dialog.show();
    }

    /**
     * Asks before deleting the single entry in mCache; confirming runs a delete operation, and
     * cancelling drops the id set.
     */
    private void delete() {
        Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        String id = mCache.iterator().next();
        StorageInfo info = mAdapter.getItemById(id);
        if (info == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage("确定要删除该文件吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action = 3;
                        submitOperate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCache = null;
                    }
                })
                .show();
    }

    /**
     * Shows the paste bar after copy or cut. The ViewStub is inflated and its buttons wired only
     * the first time, when ll_paste_op does not exist yet; later calls only toggle visibility.
     * Multi-select is left first so the two bars never show together.
     */
    private void enterPasteMode() {
        exitMultiSelectMode();
        if (core.findViewById(R.id.ll_paste_op) == null) {
            ViewStub stub = (ViewStub) core.findViewById(R.id.vs_paste_op);
            stub.inflate();
            View tvCancel = core.findViewById(R.id.tv_cancel);
            View tvPaste = core.findViewById(R.id.tv_paste);
            AppUtil.setBackgroundDrawable(tvCancel, new ButtonColor());
            AppUtil.setBackgroundDrawable(tvPaste, new ButtonColor());
            tvCancel.setOnClickListener(this);
            tvPaste.setOnClickListener(this);
        }
        core.findViewById(R.id.ll_header).setVisibility(View.GONE);
        core.findViewById(R.id.ll_paste_op).setVisibility(View.VISIBLE);
        mIvAdd.setVisibility(View.GONE);
    }

    private void exitPasteMode() {
        core.findViewById(R.id.ll_header).setVisibility(View.VISIBLE);
        mIvAdd.setVisibility(View.VISIBLE);
        if (core.findViewById(R.id.ll_paste_op) != null) {
            core.findViewById(R.id.ll_paste_op).setVisibility(View.GONE);
        }
    }

    /**
     * Turns on adapter checkboxes and shows the copy, cut, delete and cancel bar, inflating its
     * ViewStub on first use in the same way as the paste bar.
     */
    private void enterMultiSelectMode() {
        isSelecting = true;
        mAdapter.setMultiSelect(true);
        exitPasteMode();
        if (core.findViewById(R.id.ll_multi_select_op) == null) {
            ViewStub stub = (ViewStub) core.findViewById(R.id.vs_multi_select_op);
            stub.inflate();
            View tvCopy = core.findViewById(R.id.tv_copy);
            View tvCut = core.findViewById(R.id.tv_cut);
            View tvDelete = core.findViewById(R.id.tv_delete);
            View tvCancel = core.findViewById(R.id.tv_cancel);
            AppUtil.setBackgroundDrawable(tvCopy, new ButtonColor());
            AppUtil.setBackgroundDrawable(tvCut, new ButtonColor());
            AppUtil.setBackgroundDrawable(tvDelete, new ButtonColor());
            AppUtil.setBackgroundDrawable(tvCancel, new ButtonColor());
            tvCopy.setOnClickListener(this);
            tvCut.setOnClickListener(this);
            tvDelete.setOnClickListener(this);
            tvCancel.setOnClickListener(this);
        }
        core.findViewById(R.id.ll_header).setVisibility(View.GONE);
        core.findViewById(R.id.ll_multi_select_op).setVisibility(View.VISIBLE);
        mIvAdd.setVisibility(View.GONE);
    }

    private void exitMultiSelectMode() {
        isSelecting = false;
        mAdapter.setMultiSelect(false);
        core.findViewById(R.id.ll_header).setVisibility(View.VISIBLE);
        mIvAdd.setVisibility(View.VISIBLE);
        if (core.findViewById(R.id.ll_multi_select_op) != null) {
            core.findViewById(R.id.ll_multi_select_op).setVisibility(View.GONE);
        }
    }

    /**
     * Opens a cached file with an app matched by the MIME type guessed from its name. It returns
     * false only when the file is missing, which tells the caller to download it; a missing app
     * still counts as handled, with a toast.
     */
    private boolean openFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(),
                        URLConnection.guessContentTypeFromName(file.getName()));
                return true;
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Plays a cached video in-app; false means the file is missing and must be downloaded first.
     */
    private boolean openVideo(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            FixUtil.openVideo(core, filePath);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the given menu resource anchored at the view, themed with AppCompat; item clicks go to
     * onMenuItemClick.
     */
    private void showPopupMenu(View v, int menuId) {
        Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        PopupMenu popupMenu = new PopupMenu(context, v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(menuId, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Replaces the list with the entries of one item type taken from the unfiltered snapshot.
     */
    private void filter(int itemType) {
        if (mDataCache == null) {
            // The unfiltered list is captured on the first filter after a load. Later filters
            // start from this snapshot, not from an already filtered list, so switching between
            // types works.
            mDataCache = new ArrayList<>(mAdapter.getData());
        }
        List<StorageInfo> temp = new ArrayList<>(mDataCache);
        for (Iterator<StorageInfo> it = temp.iterator(); it.hasNext(); ) {
            StorageInfo info = it.next();
            if (info.getItemType() != itemType) {
                it.remove();
            }
        }
        mAdapter.setNewData(temp);
    }

    /**
     * Puts an "send_to_user" entry in the activity's shared "select_user" slot and opens the chat
     * picker page; the targets picked there come back as the "send_to_user" message.
     */
    private void selectUser() {
        JsonModal user = new JsonModal(false);
        user.put("entry", "send_to_user");
        main.setShared("select_user", user);
        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
    }

    /**
     * Sorts in place by the current sort key. In every mode, folders (etype 0) come before entries
     * with a larger etype and sort by title among themselves. For example, a folder against a file
     * with etype 1 gives 0 - 1 = -1, so the folder is first. Files sort by title, newest modified
     * first, or largest first.
     */
    private void sort(List<StorageInfo> infos) {
        if (TextUtils.equals(sort, SORT_BY_TITLE)) {
            Collections.sort(infos, new Comparator<StorageInfo>() {
                @Override
                public int compare(StorageInfo l, StorageInfo r) {
                    if (l.getEtype() == 0 || r.getEtype() == 0) {
                        if (l.getEtype() == 0 && r.getEtype() == 0) {
                            return l.getTitle().compareTo(r.getTitle());
                        } else {
                            return l.getEtype() - r.getEtype();
                        }
                    }
                    return l.getTitle().compareTo(r.getTitle());
                }
            });
        } else if (TextUtils.equals(sort, SORT_BY_LAST_MODIFIED)) {
            Collections.sort(infos, new Comparator<StorageInfo>() {
                @Override
                public int compare(StorageInfo l, StorageInfo r) {
                    if (l.getEtype() == 0 || r.getEtype() == 0) {
                        if (l.getEtype() == 0 && r.getEtype() == 0) {
                            return l.getTitle().compareTo(r.getTitle());
                        } else {
                            return l.getEtype() - r.getEtype();
                        }
                    }
                    if (l.getModified() == r.getModified()) {
                        return 0;
                    } else {
                        // Larger modified values compare as smaller, so newer files come first;
                        // equal times keep their relative order because Collections.sort is
                        // stable.
                        return l.getModified() < r.getModified() ? 1 : -1;
                    }
                }
            });
        } else if (TextUtils.equals(sort, SORT_BY_SIZE)) {
            Collections.sort(infos, new Comparator<StorageInfo>() {
                @Override
                public int compare(StorageInfo l, StorageInfo r) {
                    if (l.getEtype() == 0 || r.getEtype() == 0) {
                        if (l.getEtype() == 0 && r.getEtype() == 0) {
                            return l.getTitle().compareTo(r.getTitle());
                        } else {
                            return l.getEtype() - r.getEtype();
                        }
                    }
                    if (l.getSize() == r.getSize()) {
                        return 0;
                    } else {
                        return l.getSize() < r.getSize() ? 1 : -1;
                    }
                }
            });
        }
    }

    /**
     * Handles the floating button, the paste and multi-select bars and the header labels.
     * tv_cancel belongs to both bars, so it ends both modes and drops the pending operation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add: {
                AuxiCloudNewFileChooser.layout(core);
                break;
            }
            case R.id.tv_cancel: {
                action = 0;
                mCache = null;
                exitPasteMode();
                if (isSelecting) {
                    exitMultiSelectMode();
                }
                break;
            }
            case R.id.tv_paste: {
                // Paste sends the pending copy or move into the folder now open.
                submitOperate();
                exitPasteMode();
                break;
            }
            case R.id.tv_copy: {
                action = 1;
                if (mCache == null) {
                    mCache = new HashSet<>();
                }
                mCache.clear();
                // The selection is copied into mCache before the bar is switched, so the ids
                // survive leaving multi-select and browsing to another folder.
                for (StorageInfo info : mAdapter.getSelected()) {
                    mCache.add(info.getId());
                }
                enterPasteMode();
                break;
            }
            case R.id.tv_cut: {
                action = 2;
                if (mCache == null) {
                    mCache = new HashSet<>();
                }
                mCache.clear();
                for (StorageInfo info : mAdapter.getSelected()) {
                    mCache.add(info.getId());
                }
                enterPasteMode();
                break;
            }
            // Multi-select delete is sent at once, without the confirmation dialog used by the
            // single-item menu.
            case R.id.tv_delete: {
                action = 3;
                if (mCache == null) {
                    mCache = new HashSet<>();
                }
                mCache.clear();
                for (StorageInfo info : mAdapter.getSelected()) {
                    mCache.add(info.getId());
                }
                submitOperate();
                exitMultiSelectMode();
                break;
            }
            case R.id.tv_sort_type: {
                showPopupMenu(v, R.menu.menu_cloud_sort_type);
                break;
            }
            case R.id.tv_filter: {
                showPopupMenu(v, R.menu.menu_cloud_filter);
                break;
            }
        }
    }

    /**
     * Handles the sort, filter and single-entry menus. The entry menus rely on mCache, which the
     * iv_more tap filled with the tapped row's id before the menu showed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort_by_name: {
                sort = SORT_BY_TITLE;
                mTvSort.setText(R.string.cloud_sort_by_name);
                // The adapter's own list is sorted in place and set back so the view redraws in
                // the new order.
                List<StorageInfo> temp = mAdapter.getData();
                sort(temp);
                mAdapter.setNewData(temp);
                return true;
            }
            case R.id.menu_sort_by_size: {
                sort = SORT_BY_SIZE;
                mTvSort.setText(R.string.cloud_sort_by_size);
                List<StorageInfo> temp = mAdapter.getData();
                sort(temp);
                mAdapter.setNewData(temp);
                return true;
            }
            case R.id.menu_sort_by_time: {
                sort = SORT_BY_LAST_MODIFIED;
                mTvSort.setText(R.string.cloud_sort_by_time);
                List<StorageInfo> temp = mAdapter.getData();
                sort(temp);
                mAdapter.setNewData(temp);
                return true;
            }
            case R.id.menu_rename: {
                action = 4;
                rename();
                return true;
            }
            case R.id.menu_delete: {
                delete();
                return true;
            }
            case R.id.menu_copy: {
                // Copy and move only record the operation and show the paste bar; nothing is sent
                // until paste.
                action = 1;
                enterPasteMode();
                return true;
            }
            case R.id.menu_move: {
                action = 2;
                enterPasteMode();
                return true;
            }
            case R.id.menu_cloud_filter_video: {
                mTvFilter.setText(main.getString(R.string.cloud_filter, main.getString(R.string.cloud_filter_video)));
                // Filter item types: 4 video, 3 image, 5 audio, 2 documents, 1 other.
                filter(4);
                return true;
            }
            case R.id.menu_cloud_filter_image: {
                mTvFilter.setText(main.getString(R.string.cloud_filter, main.getString(R.string.cloud_filter_image)));
                filter(3);
                return true;
            }
            case R.id.menu_cloud_filter_audio: {
                mTvFilter.setText(main.getString(R.string.cloud_filter, main.getString(R.string.cloud_filter_audio)));
                filter(5);
                return true;
            }
            case R.id.menu_cloud_filter_doc: {
                mTvFilter.setText(main.getString(R.string.cloud_filter, main.getString(R.string.cloud_filter_doc)));
                filter(2);
                return true;
            }
            case R.id.menu_cloud_filter_other: {
                mTvFilter.setText(main.getString(R.string.cloud_filter, main.getString(R.string.cloud_filter_other)));
                filter(1);
                return true;
            }
            case R.id.menu_cloud_filter_all: {
                // Restores the snapshot taken by the first filter, if any, and marks the list as
                // unfiltered.
                if (mDataCache != null) {
                    mAdapter.setNewData(mDataCache);
                }
                mDataCache = null;
                mTvFilter.setText(main.getString(R.string.cloud_filter, main.getString(R.string.cloud_filter_all)));
                return true;
            }
            case R.id.menu_share_to_chat: {
                if (mCache != null && mCache.size() > 0) {
                    String key = mCache.iterator().next();
                    StorageInfo info = mAdapter.getItemById(key);
                    // Folders are refused for chat sharing, and the id set is dropped.
                    if (info.getEtype() == 0) {
                        core.showTextToast("文件夹暂不支持分享");
                        mCache = null;
                        return true;
                    }
                    selectUser();
                }
                return true;
            }
            case R.id.menu_share_to_cloud: {
                String key = mCache.iterator().next();
                StorageInfo info = mAdapter.getItemById(key);
                if (info != null) {
                    AuxiCloudShare.layout(core, info);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles taps inside a row: the swipe delete button, the more button and the row body.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo info = (StorageInfo) adapter.getItem(position);
        if (info == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_delete: {
                // The swiped row is removed from the adapter right away, before the server
                // answers; a successful delete then reloads the folder.
                adapter.remove(position);
                if (mCache == null) {
                    mCache = new HashSet<>();
                }
                mCache.clear();
                mCache.add(info.getId());
                action = 3;
                submitOperate();
                break;
            }
            case R.id.iv_more: {
                // The menu is shown first, but its items can only be picked after this handler
                // returns, so mCache already holds the id by then.
                showPopupMenu(view, info.getEtype() == 0 ? R.menu.menu_cloud_folder : R.menu.menu_cloud_files);
                if (mCache == null) {
                    mCache = new HashSet<>();
                }
                mCache.clear();
                mCache.add(info.getId());
                break;
            }
            case R.id.content: {
                // In multi-select a tap toggles the row; exitMultiSelectMode runs when
                // triggerSelect returns true.
                if (isSelecting) {
                    boolean res = mAdapter.triggerSelect(info);
                    if (res)
                        exitMultiSelectMode();
                } else {
                    if (info.getEtype() == 0) {
                        // Opening a folder saves the current title and id so "back" can return,
                        // then lists the new folder from an empty list.
                        PathInfo pathInfo = new PathInfo(mOriginTitle, parentId);
                        mPathStack.add(pathInfo);
                        parentId = info.getId();
                        mOriginTitle = info.getTitle();
                        main.baseLayout.postToBehind(info.getTitle(), null);

                        mAdapter.setNewData(null);

                        loadFiles();
                    } else {
                        // Videos play from the cache if present; otherwise they are downloaded
                        // with addin "10", which the "cdn_download" branch turns into openVideo.
                        if (info.getItemType() == 4) {
                            String filePath = CdnUploadTask.getCachePath(main, info.getUrl());
                            if (!openVideo(filePath)) {
                                String addin = String.valueOf(10);
                                TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl(), addin));
                                core.showTextToast("文件正在下载");
                            }
                        } else if (info.getItemType() == 3) {
                            String surl = null;
                            String url = info.getUrl();
                            String addin = null;
                            long size = 0L;
                            surl = info.getSurl();
                            size = info.getSize();

                            // Images prefer the cached original, then a cached thumbnail opened
                            // with the original's url and size. Only if neither is cached is a
                            // download started.
                            File f = new File(CdnUploadTask.getCachePath(main, url));
                            if (f.exists()) { // 原图已缓存
                                FixUtil.openImage(core, f.getAbsolutePath(), null, 0);
                                return;
                            } else if (surl != null) {
                                f = new File(CdnUploadTask.getCachePath(main, surl));
                                if (f.exists()) { // 缩略图已缓存
                                    FixUtil.openImage(core, f.getAbsolutePath(), url, size);
                                    return;
                                }
                            }
                            // Without a thumbnail the original is downloaded with addin "1". With
                            // one, the thumbnail is downloaded with "1\turl\tsize", so the result
                            // opens as a thumbnail that can still load the original.
                            if (surl == null) { // 无缩略图
                                addin = String.valueOf(1);
                            } else {
                                addin = String.format(Locale.US, "%d%s%s%s%d",
                                        1, "\t", url, "\t", size);
                            }

                            // 有缩略图时先下载缩略图
                            TaskDispatcher.push(new CdnDownloadTask(main, surl != null ? surl : url, addin));
                            core.showTextToast("文件正在下载");
                        } else {
                            // Other files open from the cache; a missing file is downloaded with
                            // no addin, so the download result goes to openFile.
                            String filePath = CdnUploadTask.getCachePath(main, info.getUrl());
                            if (!openFile(filePath)) { // 未缓存文件
                                TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl()));
                                core.showTextToast("文件正在下载");
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * A long press outside multi-select starts it and selects the pressed row. It always returns
     * true so the press is consumed.
     */
    @Override
    public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
        if (!isSelecting) {
            enterMultiSelectMode();
            StorageInfo storageInfo = (StorageInfo) adapter.getData().get(position);
            mAdapter.triggerSelect(storageInfo);
        }
        return true;
    }
}
