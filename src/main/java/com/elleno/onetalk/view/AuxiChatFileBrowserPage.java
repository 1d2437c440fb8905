/*
 * Shows a pull-to-load list of the file and image messages of the chat whose ChatAdapter is shared
 * as "chat_adapter". onLoad builds the page and its RecyclerView. The "loaded" event attaches the
 * pull-down, sizes a page from the view height and loads the first page. Each "pull_wait" event
 * loads the next older page through ChatUtil.list, using lastModified as a cursor and prepending
 * rows to the adapter. Clicks open a cached copy of the file or image, or queue a CdnDownloadTask.
 * The task's result comes back as a "cdn_download" event and is opened then.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixPullDown;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ChatFileBrowserAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuxiChatFileBrowserPage implements AuxiPort, AuxiPost, CoreFree, ChatFileBrowserAdapter.Callbacks {
    private FixCoreView core;
    private CoreActivity main;
    private ChatFileBrowserAdapter mBrowserAdapter;
    private RecyclerView mRvSearch;
    private ChatAdapter mChatAdapter;
    private boolean isLock;
    private FixPullDown mPullDown;
    /**
     * Set on the "loaded" event, so updateList must not run before it.
     */
    private int mPageSize;
    private long lastModified;
    /**
     * Stays true while pages come back full; a short page means no older rows remain.
     */
    private boolean hasBefore = true;
    /**
     * Message types passed to ChatUtil.list to filter the rows.
     */
    private int[] types = new int[]{2, 1};
    private boolean isFirst = true;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal model = new AuxiModal(handle);
        main = model.getMain();
        mChatAdapter = (ChatAdapter) main.getShared("chat_adapter", true);
        // Without the shared chat adapter there is nothing to list, so no page is built.
        if (mChatAdapter == null) {
            return null;
        }
        core = new FixCoreView(main);
        core.parent = model.getParent();
        core.getScaledLayout(R.layout.auxi_list_page, core, true);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        WatermarkDrawable.setView(core);
        initView();
        return core;
    }

    private void initView() {
        mRvSearch = (RecyclerView) core.findViewById(R.id.rv_list);
        mRvSearch.setHasFixedSize(true);
        mRvSearch.setLayoutManager(new LinearLayoutManager(main));
        ItemDividerDecoration decoration = new ItemDividerDecoration(main, 1);
        mRvSearch.addItemDecoration(decoration);
        mBrowserAdapter = new ChatFileBrowserAdapter(this);
        mRvSearch.setAdapter(mBrowserAdapter);
    }

    @Override
    public void destroy() {
        if (mPullDown != null) {
            mPullDown.destroy();
        }
        main = null;
    }

    @Override
    public void onMessage(View root, String message, String event) {
        if (TextUtils.equals(event, "loaded")) {
            mPullDown = new FixPullDown();
            mPullDown.onLoad(core);
            core.setPullDownEvent(mPullDown);
            int realHeight = core.getHeight();
            float itemH = main.getResources().getDimensionPixelOffset(R.dimen.page_content_cell_height);
            // A page is half a screen of cells, rounded up: height 1200 px with 100 px cells gives
            // ceil(1200 / 100 / 2.0) = 6 rows.
            mPageSize = (int) Math.ceil(realHeight / itemH / 2.0f);
            updateList();
        } else if (TextUtils.equals(event, "pull_wait")) {
            // A load is still marked as running, so the pull is answered with status 2 and no new
            // query starts.
            if (isLock) {
                mPullDown.setStatus(2, 0);
            } else {
                if (hasBefore) {
                    isLock = true;
                    updateList();
                } else {
                    // No older rows remain, so the pull ends with status 1 and zero new rows.
                    mPullDown.setStatus(1, 0);
                }
            }
        } else if (TextUtils.equals(event, "cdn_download")) {
            String result = message;
            if (TextUtils.isEmpty(result)) {
                core.showTextToast("文件下载失败");
            } else {
                // The message is a local path, optionally followed by tab-separated extra fields.
                // For "/c/a\t1\tu\t10", result becomes "/c/a" and paths becomes ["1", "u", "10"].
                int index = result.indexOf("\t");
                String[] paths = null;
                if (index != -1) {
                    paths = result.substring(index + 1).split("\t");
                    result = result.substring(0, index);
                }
                // A first field of 1 marks an image. With a url and size, it opens the downloaded
                // thumbnail and passes the original's url and size. A message without a tab has no
                // fields and opens as a file.
                if (paths != null && Integer.parseInt(paths[0]) == 1) {
                    if (paths.length > 1) {
                        FixUtil.openImage(core, result, paths[1], Long.parseLong(paths[2]), "matisse");
                    } else {
                        FixUtil.openImage(core, result, null, 0, "matisse");
                    }
                } else {
                    openFile(result);
                }
            }
        }
    }

    private void updateList() {
        // On the first call lastModified is 0, and each later call starts from the cursor saved by
        // the previous page.
        JsonModal chats = ChatUtil.list(mChatAdapter.getUid(), mChatAdapter.getChatId(), lastModified, types, mPageSize);
        int size = chats.length();
        // Only a full page means there may be older rows; this flag gates the next pull.
        hasBefore = size >= mPageSize;
        if (size > 0) {
            // The last row's modified value becomes the cursor for the next, older page.
            chats.ofModal(size - 1);
            lastModified = chats.getLong("modified");
            chats.pop();

            List<ChatInfo> infos = new ArrayList<>();
            // Rows are added in reverse, so the last returned row sits at the top after
            // addListToStart puts the whole batch before the existing items.
            for (int i = size - 1; i >= 0; i--) {
                chats.ofModal(i);
                infos.add(chats.toClass(ChatInfo.class));
                chats.pop();
            }
            mBrowserAdapter.addListToStart(infos);

            // Only the first page scrolls to the end of the list; later pages keep the current
            // position.
            if (isFirst) {
                isFirst = false;
                mRvSearch.scrollToPosition(mBrowserAdapter.getItemCount() - 1);
            }
        }
        // Always reports the count, including 0, and clears the lock so the next pull can load.
        mPullDown.setStatus(1, size);
        isLock = false;
    }

    /**
     * Returns true whenever the file exists, even if no app could open it; a false return makes
     * the caller start a download.
     */
    private boolean openFile(String resultPath) {
        File file = new File(resultPath);
        if (file.exists()) {
            try {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                String mineType = type;
                // Names ending in .json, names with no guessable type, and any json type are all
                // opened as text/plain.
                if (resultPath.endsWith(".json")) {
                    mineType = "text/plain";
                } else if (type == null || type.contains("json")) {
                    mineType = "text/plain";
                }

                String url = "file://" + file.getAbsolutePath();
                AppUtil.openBrowser(main, url, mineType);
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onFileClick(String url) {
        String resultPath = CdnUploadTask.getCachePath(main, url);
        // A file missing from the cache is downloaded, and is opened later through the
        // "cdn_download" event.
        if (!openFile(resultPath)) {
            TaskDispatcher.push(new CdnDownloadTask(main, url));
            core.showTextToast("文件正在下载");
        }
    }

    @Override
    public void onImageClick(String url, String bmUrl, long size) {
        // Tries, in order, the cached original, then the cached thumbnail, and only then downloads
        // the thumbnail, or the original if there is no thumbnail url.
        File source = new File(CdnUploadTask.getCachePath(main, url));
        boolean hasSource = source.exists();
        if (hasSource) {
            FixUtil.openImage(core, source.getAbsolutePath(), null, 0, "matisse");
            return;
        }

        boolean hasThumb = false;
        if (bmUrl != null) {
            File file = new File(CdnUploadTask.getCachePath(main, bmUrl));
            hasThumb = file.exists();
            if (hasThumb) {
                FixUtil.openImage(core, file.getAbsolutePath(), url, size, "matisse");
                return;
            }
        }
        String ext;
        // Builds the extra fields that the "cdn_download" handler splits on tabs. A null bmUrl
        // gives "1"; url "u" with size 10 gives "1\tu\t10".
        ext = bmUrl == null ? String.valueOf(1) : String.format(Locale.US, "%d%s%s%s%d",
                1, "\t", url, "\t", size);
        TaskDispatcher.push(new CdnDownloadTask(main, bmUrl != null ? bmUrl : url, ext));
        core.showTextToast("文件正在下载");
    }
}
