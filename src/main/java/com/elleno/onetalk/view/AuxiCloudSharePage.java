/*
 * Lists the user's shared cloud storage entries and lets the user open each file, cancel its share
 * or send it into chats. onLoad builds the page view, and the "loaded" sign triggers
 * storage.listShares, whose result fills the adapter. An entry's more button stores that entry in
 * mCache and shows a popup whose items call storage.getShare or storage.deleteShare. A fetched
 * share waits in mShareCache until the user picker answers with the "send_to_user" sign. Opening
 * an item uses the local download cache or queues a CdnDownloadTask, and a downloaded path arrives
 * as the "cdn_download" sign.
 */
package com.elleno.onetalk.view;

import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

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

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AuxiCloudSharePage implements AuxiPost, AuxiPort, BaseQuickAdapter.OnItemChildClickListener, PopupMenu.OnMenuItemClickListener {
    private FixCoreView core;
    private CoreActivity main;

    /**
     * Single-flight guard shared by loadFiles, getShareInfo and cancelShare; each of their
     * callbacks clears it.
     */
    private boolean isLock;
    private CloudExplorerAdapter mAdapter;
    /**
     * Entry whose popup menu was opened last; it is cleared once its share info arrives.
     */
    private StorageInfo mCache;
    /**
     * Share waiting for the user picker's reply; it is cleared after the share has been sent.
     */
    private StorageEntryShareInfo mShareCache;

    @Override
    public View onLoad(Object objAttach, int conWidth, int conHeight, JsonModal open) {
        AuxiModal auxi = new AuxiModal(objAttach);
        this.main = auxi.getMain();

        this.core = new FixCoreView(auxi.getMain());
        // Inflates the page layout into the core view itself, so the core is the view returned.
        this.core.getScaledLayout(R.layout.auxi_cloud_entry_page, this.core, true);
        this.core.setQuickGestureMode(1);
        this.core.setAgency(this);
        this.core.parent = auxi.getParent();
        initView();
        return this.core;
    }

    private void initView() {
        RecyclerView rvEntries = (RecyclerView) this.core.findViewById(R.id.rv_entry);
        rvEntries.setNestedScrollingEnabled(false);
        rvEntries.setLayoutManager(new LinearLayoutManager(main));
        rvEntries.addItemDecoration(new ItemDividerDecoration(main, 1));
        rvEntries.setHasFixedSize(true);

        mAdapter = new CloudExplorerAdapter(this.main, new ArrayList<StorageInfo>());
        mAdapter.setOnItemChildClickListener(this);
        rvEntries.setAdapter(mAdapter);
    }

    @Override
    public void onMessage(View view, String content, String sign) {
        if(TextUtils.equals(sign, "loaded")){
            this.loadFiles();
        }else if(TextUtils.equals(sign, "send_to_user")){
            // content is the picker's JSON list of chosen users; with no pending share there is
            // nothing to send.
            if(content != null && mShareCache != null) {
                JsonModal message = new JsonModal(false);
                // Builds one chat message of ctype 11 whose text is the share title and whose
                // extras hold the share info.
                message.put("ctype", 11);
                message.put("content", mShareCache.getTitle());
                message.push("extras", mShareCache);
                message.pop();

                JsonModal users = new JsonModal(content);
                int count = users.length();
                // Each recipient gets a fresh copy of the message when sending to several users
                String json = count > 1 ? message.toGeneric().toString() : null;
                for (int i = 0; i < count; i++) {
                    // ofModal(i) and pop() bracket the reads of each recipient's uid and type, so
                    // they must stay paired.
                    users.ofModal(i);
                    ChatHandler.sendToChat(this.main, users.optString("uid"), users.optInt("type"), message);
                    if(json != null) {
                        message = new JsonModal(json);
                    }
                    users.pop();
                }

                this.core.showTextToast("分享成功");
                mShareCache = null;
            }
        }else if(TextUtils.equals(sign, "cdn_download")){
            if(TextUtils.isEmpty(content)){
                this.core.showTextToast("文件下载失败");
            }else {
                // content is a local path, optionally followed by tab-separated extras matching
                // the strings built in onItemChildClick. For example, "/cache/a\t1\tbig\t2048"
                // gives path "/cache/a", type 1, full-image URL "big" and size 2048, while
                // "/cache/v\t10" opens a video.
                int pos = content.indexOf("\t");
                if(pos != -1){
                    String[] store = content.substring(pos + 1).split("\t");
                    content = content.substring(0, pos);
                    int type = Integer.parseInt(store[0]);
                    if(type == 1){
                        // With extras after the type, the full image's URL and size are passed to
                        // openImage along with the path; a bare "1" opens the image alone.
                        if(store.length > 1)
                            FixUtil.openImage(this.core, content, store[1], Long.parseLong(store[2]));
                        else FixUtil.openImage(this.core, content, null, 0L);
                        return;
                    }else if(type == 10){
                        this.openVideo(content);
                        return;
                    }
                }
                // Content with no tab, or with a type other than 1 or 10, falls through to the
                // generic file opener.
                this.openFile(content);
            }
        }
    }

    private void loadFiles() {
        if(this.isLock) return;
        this.isLock = true;
        AjwxUtil.runAjwxTask(this.core.main, "onLoadFiles@storage.listShares",null, this);
    }

    public void onLoadFiles(Object objRet) {
        if(objRet == null) {
            this.core.showTextToast("网络异常，请稍后再试");
        } else {
            JsonModal rstInfo = (JsonModal) objRet;
            StorageInfo[] items = (StorageInfo[]) rstInfo.toArray(StorageInfo.class);
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
            mAdapter.setNewData(new ArrayList<>(Arrays.asList(items)));
        }
        this.isLock = false;
    }

    public void onCancelShare(Object objRet) {
        if(objRet == null) {
            this.core.showTextToast("网络异常，请稍后再试");
        } else {
            // The delete reply is an Integer result code, where 0 means the share was cancelled.
            int rstCode = (Integer)objRet;
            if(rstCode == 0){
                this.core.showTextToast("取消成功");
                // The lock is released before loadFiles, which would otherwise return at once, so
                // the list refreshes without the cancelled share.
                this.isLock = false;
                this.loadFiles();
                return;
            }else {
                this.core.showTextToast("取消失败");
            }
        }
        this.isLock = false;
    }

    public void onGetShare(Object objRet) {
        if(objRet == null) {
            this.core.showTextToast("网络异常，请稍后再试");
        } else {
            JsonModal rstInfo = (JsonModal) objRet;
            mShareCache = rstInfo.toClass(StorageEntryShareInfo.class);
            // The menu entry is used up here; a new tap on the more button sets it again.
            mCache = null;
            this.selectUser();
        }
        this.isLock = false;
    }

    private void showPopupMenu(View view, int res) {
        // Wraps the activity in the app's AppCompat theme for the support PopupMenu.
        ContextThemeWrapper context = new ContextThemeWrapper(this.main, R.style.AppTheme_AppCompat);
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(res, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    private void selectUser() {
        JsonModal openParameters = new JsonModal(false);
        openParameters.put("entry", "send_to_user");
        // The picker reads its entry point from the shared store; "send_to_user" matches the sign
        // handled in onMessage.
        this.main.setShared("select_user", openParameters);
        FixUtil.openWebPage(this.core, "select-user-c.html", "选择聊天", null);
    }

    private boolean openFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try{
                AppUtil.openBrowser(this.main, "file://" + file.getAbsolutePath(),
                        URLConnection.guessContentTypeFromName(file.getName()));
            }catch (Exception e){
                this.core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }else
            return false;
    }

    private boolean openVideo(String path) {
        File file = new File(path);
        if (file.exists()) {
            FixUtil.openVideo(this.core, path);
            return true;
        }else
            return false;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo entry = (StorageInfo) adapter.getData().get(position);
        if(view.getId() == R.id.iv_more){
            this.mCache = entry;
            this.showPopupMenu(view, R.menu.menu_cloud_share);
        }else if(view.getId() == R.id.content){
            // Entries with etype 0 do nothing when tapped.
            if(entry.getEtype() == 0) return;
            // Item type 4 opens as a video and type 3 as an image; other entries with etype 1 go
            // to the generic opener.
            if(entry.getItemType() == 4){
                String localName = CdnUploadTask.getCachePath(this.main, entry.getUrl());
                if(!this.openVideo(localName)){
                    // Extra "10" marks the download so that the cdn_download reply opens it as a
                    // video.
                    String extra = String.valueOf(10);
                    TaskDispatcher.push(new CdnDownloadTask(this.main, entry.getUrl(), extra));
                    this.core.showTextToast("文件正在下载");
                }
            }else if(entry.getItemType() == 3){
                String bigName = entry.getUrl();
                String lowName = entry.getSurl();
                long bigFileSize = entry.getSize();
                String localName = CdnUploadTask.getCachePath(this.main, bigName);
                File file = new File(localName);

                // Order of tries: the full image from the cache, then the cached thumbnail
                // together with the full image's URL and size, then a download.
                if (file.exists()) {
                    FixUtil.openImage(this.core, file.getAbsolutePath(), null, 0L);
                    return;
                } else {
                    if(lowName != null) {
                        localName = CdnUploadTask.getCachePath(this.main, lowName);
                        file = new File(localName);
                        if (file.exists()) {
                            FixUtil.openImage(this.core, file.getAbsolutePath(), bigName, bigFileSize);
                            return;
                        }
                    }
                }

                // With a thumbnail, download it first and pass the full image's url and size along
                String extra;
                if(lowName == null) {
                    extra = String.valueOf(1);
                    lowName = bigName;
                }else{
                    // For example, URL "big" and size 2048 give "1\tbig\t2048", which onMessage
                    // splits back apart.
                    extra = String.format(Locale.US, "%d%s%s%s%d", 1, "\t", bigName, "\t", bigFileSize);
                }
                TaskDispatcher.push(new CdnDownloadTask(this.main, lowName, extra));
                this.core.showTextToast("文件正在下载");
            }else if(entry.getEtype() == 1){
                String localName = CdnUploadTask.getCachePath(this.main, entry.getUrl());
                if(!this.openFile(localName)){
                    // No extra is passed here, unlike the video and image cases.
                    TaskDispatcher.push(new CdnDownloadTask(this.main, entry.getUrl()));
                    this.core.showTextToast("文件正在下载");
                }
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share_to_chat:
                this.getShareInfo();
                // Returning true marks the item as handled; any other item returns false.
                return true;
            case R.id.menu_share_cancel:
                this.cancelShare();
                return true;
        }
        return false;
    }

    private void getShareInfo() {
        // Both menu actions need the entry chosen through the more button; a call made while
        // another request runs is dropped.
        if(this.mCache == null) return;
        if(this.isLock) return;
        this.isLock = true;

        JsonModal para = new JsonModal(false);
        para.put("entryId", this.mCache.getId());
        // The reply goes to onGetShare, which opens the user picker.
        AjwxUtil.runAjwxTask(this.core.main, "onGetShare@storage.getShare", para, this);
    }

    private void cancelShare() {
        if(this.mCache == null) return;
        if(this.isLock) return;
        this.isLock = true;

        JsonModal para = new JsonModal(false);
        para.put("entryId", this.mCache.getId());
        // The reply goes to onCancelShare, which reloads the list on success.
        AjwxUtil.runAjwxTask(this.core.main, "onCancelShare@storage.deleteShare", para, this);
    }

}
