/*
 * Shows the current live event's attachments in a pull-to-refresh list and lets the user open,
 * delete or upload them. Showing the view or pulling the list sends a notice.event request.
 * onEvent unpacks its reply into the adapter and into the "admins" session list. Delete and upload
 * both resend the event's whole file list through notice.modifyEvent, and onModifyEvent then
 * changes the adapter locally. Uploads run one file per round, with onUploadStart and onUploadEnd
 * alternating through TaskDispatcher. The shared isLock flag makes refresh and delete return early
 * while a request is pending.
 */
package com.elleno.onetalk.view;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuxiLiveAttachView implements AuxiPort, AuxiPost, OnShowEvent, SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.OnItemChildClickListener {
    private TextView mTipsTv;
    private CoreActivity main;
    private FixCoreView core;
    private LiveUtil mLive;
    /**
     * Set while a refresh, delete or upload is pending, and cleared when its reply arrives;
     * onRefresh and the delete button return early while it is true.
     */
    private boolean isLock;
    private SwipeRefreshLayout mRefresh;

    @Override
    public View onLoad(Object o, int i, int i1, JsonModal jsonModal) {
        CoreModal core_modal = new CoreModal(o);
        main = core_modal.getMain();
        core = core_modal.getFix();
        // The cast assumes the FixCoreView's tag already holds the event's LiveUtil; the moderator
        // flag and the "admins" session list both come from it.
        mLive = (LiveUtil) core.getTag();
        AuxiLayout layer = new AuxiLayout(main);
        mRefresh = new SwipeRefreshLayout(main);
        mRefresh.setColorSchemeColors(ContextCompat.getColor(main, R.color.title_wrap));
        mRefresh.setOnRefreshListener(this);

        RecyclerView recycler = new RecyclerView(mRefresh.getContext());
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        recycler.addItemDecoration(new ItemDividerDecoration(main, 1));

        // The adapter starts with no data, so the empty view shows until onEvent fills it.
        mAttachAdapter = new AuxiCalendarPage.FileAttachAdapter(null, mLive.isModerator());
        View empty = core_modal.getScaledLayout(R.layout.view_empty_list);
        // This hint is the text that onEvent replaces with the no-attachments message when the
        // reply has no files.
        mTipsTv = (TextView) empty.findViewById(R.id.tv_hint);
        mAttachAdapter.setEmptyView(empty);
        mAttachAdapter.setOnItemChildClickListener(this);
        recycler.setAdapter(mAttachAdapter);
        mRefresh.addView(recycler);
        layer.addView(mRefresh);
        layer.setAgency(this);
        return layer;
    }

    public void onEvent(Object o) {
        isLock = false;
        mRefresh.setRefreshing(false);
        // Each successful asModal is paired with a pop, which brings lookups back to the top level
        // so that "actor" is found beside "extras".
        if (null != o && o instanceof JsonModal) {
            List<String> admins = new ArrayList<>();
            JsonModal value = (JsonModal) o;
            if (value.asModal("extras") != null) {
                if (value.asModal("files") != null) {
                    // Files are read from extras.files; if either level is missing or the list is
                    // empty, only the hint text changes.
                    List<CdnInfo> cdnList = (List<CdnInfo>) value.toList(CdnInfo.class);
                    if (null == cdnList || cdnList.isEmpty())
                        mTipsTv.setText("暂无附件");
                    else
                        mAttachAdapter.setNewData(cdnList);
                    value.pop();
                } else mTipsTv.setText("暂无附件");
                value.pop();
            } else mTipsTv.setText("暂无附件");
            // Walks the actor array and keeps the actorId of each entry whose role is 1. For
            // example, roles [1, 0, 1] give a two-element admins list.
            if (value.asModal("actor") != null) {
                int len = value.length();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        if (value.asModal(i) != null) {
                            if (value.optInt("role") == 1) admins.add(value.optString("actorId"));
                            value.pop();
                        }
                    }
                }
                value.pop();
            }
            // Stored even when empty, so a reply without moderators clears any admins list from an
            // earlier refresh.
            mLive.setSession("admins", admins);
        }
    }

    @Override
    public void onRefresh() {
        if (isLock) return;
        isLock = true;
        JsonModal modal = new JsonModal(false);
        modal.put("eid", LiveUtil.getEid());
        // The method name before '@' matches the handler onEvent in this class.
        AjwxUtil.runAjwxTask(main, "onEvent@notice.event", modal, this);
    }

    /**
     * Adapter position of a pending delete, or -1 when none is pending; onModifyEvent uses it to
     * tell a delete reply from an upload reply.
     */
    private int delPosition = -1;

    /**
     * Returns true whenever the cached file exists, even if no app can open it; in that case only
     * a toast is shown. guessContentTypeFromName may give null for unknown extensions.
     */
    private boolean openFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), type);
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }
        return false;
    }

    private boolean openVideo(String path) {
        File file = new File(path);
        if (file.exists()) {
            FixUtil.openVideo(core, path);
            return true;
        }
        return false;
    }

    private boolean openDocument(String path, String name) {
        File file = new File(path);
        if (file.exists()) {
            FixUtil.openDocument(core, path, name);
            return true;
        }
        return false;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        CdnInfo cdnInfo = (CdnInfo) adapter.getItem(position);
        if (cdnInfo == null) return;
        switch (view.getId()) {
            case R.id.btn_delete:
                if (isLock) return;
                isLock = true;
                delPosition = position;
                // Works on a copy, so the adapter keeps the item until onModifyEvent confirms the
                // change.
                List<CdnInfo> newInfo = new ArrayList<>(mAttachAdapter.getData());
                newInfo.remove(position);
                JsonModal modal = new JsonModal(false);
                modal.put("eid", LiveUtil.getEid());
                // Nests files under extras, the same place onEvent reads them from.
                modal.push("extras", false);
                modal.put("files", newInfo.toArray());
                modal.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modal, this);
                break;
            case R.id.content:
                final String mime = cdnInfo.getMime();
                if (!TextUtils.isEmpty(mime)) {
                    if (mime.startsWith("image/")) {
                        String url = cdnInfo.getUrl();
                        String s_url = cdnInfo.getS_url();
                        long size = cdnInfo.getSize();
                        // Tries the cached full image first, then the cached thumbnail. The
                        // thumbnail is opened with the full url and size so both are known to the
                        // viewer.
                        File file = new File(CdnUploadTask.getCachePath(main, url));
                        if (file.exists()) {
                            FixUtil.openImage(core, file.getAbsolutePath(), null, 0);
                        } else if (null != s_url && (file = new File(CdnUploadTask.getCachePath(main, s_url))).exists()) {
                            FixUtil.openImage(core, file.getAbsolutePath(), url, size);
                        } else {
                            // Tag: cache type, and for thumbnails also the full url and size
                            String urlTaq;
                            // With no thumbnail, the full url is downloaded with tag "1".
                            // Otherwise the thumbnail is fetched with a tab-separated tag; for url
                            // "u" and size 2048 it is "1\tu\t2048".
                            if (null == s_url) {
                                urlTaq = String.valueOf(1);
                                s_url = url;
                            } else {
                                urlTaq = String.format(Locale.US, "%d%s%s%s%d", 1,
                                        "\t", url, "\t", size);
                            }
                            TaskDispatcher.push(new CdnDownloadTask(main, s_url, urlTaq));
                            core.showTextToast("文件正在下载");
                        }
                    } else if (mime.startsWith("video/")) {
                        // Videos that are not cached are downloaded with tag "10"; documents and
                        // other files use the constructor without a tag.
                        if (!openVideo(CdnUploadTask.getCachePath(main, cdnInfo.getUrl()))) {
                            String urlTaq = String.valueOf(10);
                            TaskDispatcher.push(new CdnDownloadTask(main, cdnInfo.getUrl(), urlTaq));
                            core.showTextToast("文件正在下载");
                        }
                    } else if (mime.equals("text/plain") || mime.equals("text/xml") || mime.equals("text/html")
                            || mime.equals("application/pdf") || mime.equals("application/msword")
                            || mime.equals("application/vnd.ms-powerpoint") || mime.equals("application/vnd.ms-excel")
                            || mime.startsWith("application/vnd.openxmlformats")) {
                        if (!openDocument(CdnUploadTask.getCachePath(main, cdnInfo.getUrl()), cdnInfo.getTitle())) {
                            TaskDispatcher.push(new CdnDownloadTask(main, cdnInfo.getUrl()));
                            core.showTextToast("文件正在下载");
                        }
                    } else {
                        if (!openFile(CdnUploadTask.getCachePath(main, cdnInfo.getUrl()))) {
                            TaskDispatcher.push(new CdnDownloadTask(main, cdnInfo.getUrl()));
                            core.showTextToast("文件正在下载");
                        }
                    }
                    // This break is reached only for a non-empty MIME type; an empty one falls
                    // through to the generic openFile path below.
                    break;
                }
                if (!openFile(CdnUploadTask.getCachePath(main, cdnInfo.getUrl()))) {
                    TaskDispatcher.push(new CdnDownloadTask(main, cdnInfo.getUrl()));
                    core.showTextToast("文件正在下载");
                }
                break;
        }
    }

    private AuxiCalendarPage.FileAttachAdapter mAttachAdapter;
    /**
     * Files uploaded in the current batch, in upload order. A new list is made for each pick, and
     * it is cleared after a successful modifyEvent.
     */
    private List<CdnInfo> uploadList;

    /**
     * Runs on the task thread. It hashes files[index] with SHA-1 and asks the cdn endpoint for
     * that digest; if the server does not know it, the file is POSTed. The returned triple matches
     * onUploadEnd's parameters, and index + 1 marks the next file.
     */
    public Object onUploadStart(String[] files, int index) {
        File file = new File(files[index]);
        String checkSum = AssistUtil.toSHA1(file);
        // A failed hash or request returns index -1, which makes onUploadEnd stop the batch with
        // an error toast.
        if (null == checkSum) return new Object[]{files, -1, null};
        JsonModal result = main.getMainHttp().reqModal("cdn", new String[]{"digest", checkSum.toUpperCase()}, null);
        if (result == null)
            result = main.getMainHttp().reqModal("cdn", new String[]{"digest", checkSum.toUpperCase()},
                    new NetReqBody("POST", file, URLConnection.guessContentTypeFromName(file.getName())));
        if (null == main) return null;
        if (null == result || !(result instanceof JsonModal)) return new Object[]{files, -1, null};
        return new Object[]{files, index + 1, result};
    }

    /**
     * Receives onUploadStart's triple, with index already pointing one past the uploaded file. For
     * files ["/", "a", "b"], the first round ends with index 2 and returns {files, 2} to upload
     * "b". The second round ends with index 3, equal to the length, and sends the list.
     */
    public Object onUploadEnd(String[] files, int index, Object out) {
        if (index == -1) {
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
            return null;
        }
        isLock = false;
        CdnInfo cdnInfo = ((JsonModal) out).toClass(CdnInfo.class);
        // The title is the path after its last '/', so "/sdcard/x/a.pdf" becomes "a.pdf".
        int pos = files[index - 1].lastIndexOf("/");
        cdnInfo.setTitle(files[index - 1].substring(pos + 1));
        uploadList.add(cdnInfo);
        if (index < files.length) {
            // Progress shows index of files.length - 1 because files[0] holds the picker uri, not
            // a file.
            CommonUtil.toast(main.getString(R.string.uploading_multi, index, files.length - 1));
            return new Object[]{files, index};
        }
        JsonModal modal = new JsonModal(false);
        modal.put("eid", LiveUtil.getEid());
        modal.push("extras", false);
        // The new list is the adapter's current files followed by this batch.
        if (!uploadList.isEmpty()) {
            List<CdnInfo> newInfo = new ArrayList<>();
            newInfo.addAll(mAttachAdapter.getData());
            newInfo.addAll(uploadList);
            modal.put("files", newInfo.toArray());
        }
        modal.pop();
        AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modal, this);
        return null;
    }

    /**
     * A reply of 0 means success. With delPosition at -1 the reply answers an upload and the batch
     * is appended; otherwise the pending delete is applied to the adapter.
     */
    public void onModifyEvent(Object value) {
        isLock = false;
        if (null != value && 0 == (int) value) {
            if (delPosition == -1) {
                mAttachAdapter.addData(uploadList);
                uploadList.clear();
                CommonUtil.toast("上传成功");
            } else {
                mAttachAdapter.remove(delPosition);
                delPosition = -1;
            }
            return;
        }
        // On failure the pending delete is dropped, but the adapter is left as it was.
        delPosition = -1;
        core.showTextToast(R.string.error_network);
    }

    /**
     * Picker location from the last pick; it is passed back so the next pick opens in the same
     * place.
     */
    private Uri lastUri;

    @Override
    public void onMessage(View view, String type, String action) {
        // Only the "right" action opens the file picker page.
        if (TextUtils.equals(action, "right")) {
            JsonModal modal = new JsonModal(false);
            modal.put("uri", lastUri);
            AuxiTaskPage.open(core, 3, modal, new AjwxTask() {
                @Override
                public void post(Object value) {
                    String[] files;
                    String res = String.valueOf(value);
                    if (TextUtils.isEmpty(res)) {
                        lastUri = null;
                    } else {
                        // The picker returns tab-separated fields: first the uri, or "/" when
                        // there is none, then the chosen file paths. An upload starts only when at
                        // least one path follows.
                        files = res.split("\t");
                        lastUri = !files[0].equals("/") ? Uri.parse(files[0]) : null;
                        if (files.length > 1) {
                            uploadList = new ArrayList<>(); // each pick uploads a new batch
                            isLock = true;
                            // TaskSafeRef calls onUploadStart(files, 1) and passes its result to
                            // onUploadEnd, starting the upload chain at the first path.
                            TaskDispatcher.push(new TaskSafeRef(
                                    AuxiLiveAttachView.this,
                                    "onUploadStart",
                                    new Class[]{String[].class, int.class},
                                    new Object[]{files, 1},
                                    "onUploadEnd",
                                    new Class[]{String[].class, int.class, Object.class}));
                            CommonUtil.toast(main.getString(R.string.uploading_multi, 1, files.length - 1));
                        }
                    }
                }

                @Override
                public void run() {

                }
            });
        }
    }

    @Override
    public void onShow(View view) {
        // Each time the view is shown, the list is reloaded from the server.
        onRefresh();
    }
}
