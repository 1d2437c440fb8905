/*
 * Shows a modal panel listing the attachments of the current live event, which moderators can
 * extend by picking files or shrink by swiping a row to delete it. Each time the panel is shown,
 * the list is fetched from notice.event into onEvent, which also copies role-1 actor ids into the
 * live session's "admins" entry. An upload batch runs file by file through TaskDispatcher:
 * onUploadStart hashes a file and registers it with the cdn endpoint, onUploadEnd collects each
 * result, and after the last file the full list goes to notice.modifyEvent. A delete sends the
 * list minus one row the same way, and onModifyEvent applies either change to the adapter only
 * when the reply is zero. Refresh and delete do nothing while the shared isLock flag is set.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;
import com.elleno.onetalk.fix.MediaPlayerHelper;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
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
import java.util.Arrays;
import java.util.List;

public class AuxiLiveAttachView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Caps the total number of attachments in the list, not the batch size; each picker batch is
     * further limited to 9 files in onClick.
     */
    private static final int MAX_UPLOAD_COUNT = 19;
    private CoreActivity main;
    private CoreModal modal;
    private LiveUtil mLive;
    private MediaPlayerHelper mPlayerHelper;

    private SwipeRefreshLayout mRefresh;
    private AttachAdapter mAdapter;
    private String title;
    private AuxiLayout mAuxiLayout;
    /**
     * Busy flag shared by refresh, upload and delete; onRefresh and the delete action return early
     * while it is set, and each server callback (onEvent, onUploadEnd, onModifyEvent) clears it.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object data, int width, int height, JsonModal params) {
        modal = new CoreModal(data);
        main = modal.getMain();
        JsonModal extras = params.asModal("extras");
        if(extras != null) {
            title = params.optString("title");
            params.pop();
        }
        mLive = (LiveUtil) modal.getFix().getTag();
        mAuxiLayout = new AuxiLayout(main);
        // A clickable root consumes touches on the shaded backdrop instead of letting them reach
        // views underneath.
        mAuxiLayout.setClickable(true);
        initView();
        mAuxiLayout.setAgency(this);
        return mAuxiLayout;
    }

    private View initHeader() {
        View view = modal.getScaledLayout(R.layout.view_live_attach);
        TextView label = view.findViewById(R.id.title);
        label.setText(title);
        view.findViewById(R.id.back).setOnClickListener(this);
        // Only moderators get the add action; otherwise right_text has no listener and onClick's
        // upload branch is unreachable.
        if(mLive.isModerator()) {
            TextView right = view.findViewById(R.id.right_text);
            right.setText("添加");
            right.setTextColor(0xFF3093FF);
            right.setOnClickListener(this);
        }
        return view;
    }

    private View initList() {
        mRefresh = new SwipeRefreshLayout(main);
        mRefresh.setColorSchemeColors(main.getColor(R.color.plus_accent));
        mRefresh.setOnRefreshListener(this);
        RecyclerView recycler = new RecyclerView(mRefresh.getContext());
        recycler.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        mAdapter = new AttachAdapter(mLive.isModerator());
        View empty = modal.getScaledLayout(R.layout.empty_common);
        TextView notice = empty.findViewById(R.id.empty_notice);
        notice.setText("暂无附件");
        notice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        notice.setTextColor(0xFF8A9CAF);
        mAdapter.setEmptyView(empty);
        mAdapter.setOnItemChildClickListener(this);
        recycler.setAdapter(mAdapter);
        mRefresh.addView(recycler);
        return mRefresh;
    }
    private void initView() {
        mAuxiLayout.setBackgroundColor(main.getResColor(R.color.alert_shadow));
        Context context = mAuxiLayout.getContext();

        LinearLayout lv1 = new LinearLayout(context); //一级布局
        lv1.setOrientation(LinearLayout.VERTICAL);
        lv1.setBackgroundResource(R.drawable.power_menu_bg);
        lv1.setGravity(Gravity.CENTER_HORIZONTAL);
        View header = initHeader();
        int header_size = modal.getScaledSize(58);
        lv1.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, header_size));
        View list = initList();
        // The list takes 60% of the screen width, e.g. 0.6 × 1080 = 648 px on a 1080 px wide
        // screen.
        int width = (int) (0.6 * main.getScreenWidth());
        lv1.addView(list, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams loc = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Starts the panel one plus_bar_height below the top of the layout.
        loc.topMargin = main.getResDimensionPixelSize(R.dimen.plus_bar_height);
        mAuxiLayout.addView(lv1, loc);
    }

    private List<CdnInfo> uploadList; //本次待上传列表
    /**
     * Runs one step of an upload batch for uris[index]. Its result array is shaped like
     * onUploadEnd's parameters: the uris, the next index or -1 on failure, and the cdn reply.
     */
    public Object onUploadStart(final String[] uris, int index) {
        String path = uris[index];
        File src = new File(path);
        String digest = AssistUtil.toSHA1(src);
        // A file that cannot be hashed ends the batch, because -1 in the index slot sends
        // onUploadEnd down its failure branch.
        if(digest==null) return new Object[]{uris, -1, null};
        // Looks the file up by upper-case SHA-1 first; only when that returns null is the file
        // itself posted, with a content type guessed from its name.
        Object res = main.getMainHttp().reqModal("cdn",
                new String[]{ "digest", digest.toUpperCase() }, null);
        if(res == null) {
            NetReqBody body = new NetReqBody("POST", src,
                    URLConnection.guessContentTypeFromName(src.getName()));
            res = main.getMainHttp().reqModal("cdn",
                    new String[]{ "digest", digest.toUpperCase() }, body);
        }
        if(main == null) return null; //任务停止
        if(res == null || !(res instanceof JsonModal)) return new Object[]{uris, -1, res};
        // The index is advanced here, so onUploadEnd finds the file this reply describes at index
        // - 1.
        return new Object[]{ uris, index + 1, res };
    }
    /**
     * Receives each step's result. Returning a two-element array shaped like onUploadStart's
     * arguments continues the batch with the next file; returning null ends it.
     */
    public Object onUploadEnd(final String[] uris, final int index, final Object rsp) {
        if(index == -1) {
            CommonUtil.toast(R.string.err_net_error);
            isLock = false;
            uploadList.clear();
            return null; //中途上传失败
        }
        //当中的一个上传完成，或者全部上传完成
        isLock = false;
        CdnInfo file = ((JsonModal) rsp).toClass(CdnInfo.class);
        // Example: uris {"/a/x.pdf", "/b/y.doc"} and index 1 give title "x.pdf"; since 1 < 2 the
        // toast shows 1 of 2 and [uris, 1] starts the second file.
        String name = uris[index-1];
        int pos = name.lastIndexOf("/");
        file.setTitle(name.substring(pos+1));
        uploadList.add(file);
        if(index < uris.length) {
            String text = main.getString(R.string.liv_attach_upload, index, uris.length);
            CommonUtil.toast(text);
            return new Object[]{ uris, index};
        }
        // Reached after the last file; the request replaces the whole list, current rows first and
        // then the new batch, inside the "extras" object.
        JsonModal form = new JsonModal(false);
        form.put("eid", LiveUtil.getEid());
        form.push("extras", false);
        if(!uploadList.isEmpty()) {
            List<CdnInfo> list = new ArrayList<>();
            list.addAll(mAdapter.getData());
            list.addAll(uploadList);
            form.put("files", list.toArray());
        }
        form.pop();
        // The name before @ names onModifyEvent as the handler for the reply; the adapter only
        // changes there.
        AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", form, this);
        return null;
    }
    /**
     * Handles the reply to both upload and delete requests. Integer 0 means success, and position
     * tells the two cases apart: -1 for an upload batch, a row index for a delete.
     */
    public void onModifyEvent(Object rsp) {
        isLock = false;
        if(rsp == null || (int) rsp != 0) {
            CommonUtil.toast(R.string.error_network);
            // On failure the adapter is left as it was, and position is reset so the next reply is
            // not taken for a delete.
            position = -1;
            return;
        }
        if(position == -1) {
            mAdapter.addData(uploadList);
            uploadList.clear();
            CommonUtil.toast("上传成功");
        } else {
            mAdapter.remove(position);
            position = -1;
        }
    }

    /**
     * Folder the picker last showed, passed back on the next open; null when the picker reported
     * "/" or returned nothing.
     */
    private Uri lastUri;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                modal.post(null, "liveBack");
                break;
            case R.id.right_text:
                // Counts rows already in the adapter, so an upload can only start while fewer than
                // 19 exist.
                if(mAdapter.getItemCount() >= MAX_UPLOAD_COUNT) {
                    CommonUtil.toast("已达附件数量上传上限，无法继续上传");
                    return;
                }
                JsonModal params = new JsonModal(false);
                params.put("uri", lastUri);
                params.put("text", "上传附件");
                // Example: with 14 rows the picker allows 5 files; with 3 rows it allows min(16,
                // 9) = 9.
                int mcount = MAX_UPLOAD_COUNT - mAdapter.getItemCount();
                params.put("max", Math.min(mcount, 9));
                AuxiTaskPage.open(modal.getFix(), 3, params, new AjwxTask() {
                    @Override
                    public void post(Object rsp) {
                        if(rsp == null) return; //上传取消
                        String labels = String.valueOf(rsp);
                        if(TextUtils.isEmpty(labels)) {
                            lastUri = null; //没有选择文件
                            return;
                        }
                        // The picker returns the folder it last showed ("/" for none), then the
                        // chosen files, as one tab-separated string.
                        String[] uris = labels.split("\t");
                        lastUri = !uris[0].equals("/") ? Uri.parse(uris[0]) : null;
                        // Drops the folder entry, leaving only file paths; a reply holding only a
                        // folder uploads nothing.
                        uris = Arrays.copyOfRange(uris, 1, uris.length);
                        if(uris.length <= 0) return;
                        uploadList = new ArrayList<>(); //每批重新开始
                        isLock = true;
                        // Starts the chain at index 0. The class arrays match
                        // onUploadStart(String[], int) and onUploadEnd(String[], int, Object),
                        // which are found by name on this object, so renaming or retyping them
                        // breaks uploads.
                        TaskDispatcher.push(new TaskSafeRef(AuxiLiveAttachView.this,
                                "onUploadStart", new Class[]{String[].class, int.class}, new Object[]{ uris, 0 },
                                "onUploadEnd", new Class[]{String[].class, int.class, Object.class}
                        ));
                        String text = main.getString(R.string.liv_attach_upload, 0, uris.length);
                        CommonUtil.toast(text);
                    }

                    @Override
                    public void run() {

                    }
                });
                break;
        }
    }

    /**
     * -1 also marks that the next onModifyEvent reply belongs to an upload batch.
     */
    private int position = -1; //待删除的位置索引
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
        CdnInfo item = (CdnInfo) adapter.getItem(pos);
        if(item == null) return;
        switch (view.getId()) {
            case R.id.delete: //删除本条附件
                // The index is kept for onModifyEvent. The request sends a copy of the list
                // without this item, and the adapter is left untouched until the server confirms.
                // isLock keeps a second change from overwriting the index before that answer.
                if(isLock) return;
                isLock = true;
                position = pos;
                List<CdnInfo> list = new ArrayList<>(mAdapter.getData());
                list.remove(pos);
                JsonModal form = new JsonModal(false);
                form.put("eid", LiveUtil.getEid());
                form.push("extras", false);
                form.put("files", list.toArray());
                form.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", form, this);
                break;
            case R.id.lv_event_audio:
                // Tapping the row opens the preview with the file's URL, MIME type and title; the
                // MIME type may have been filled in by convert.
                AuxiPreviewFilePage.openFile(item.getUrl(), item.getMime(), item.getTitle());
                break;
        }
    }

    /**
     * Handles the notice.event reply. Any reply clears the lock and the spinner, but only a
     * JsonModal is parsed.
     */
    public void onEvent(Object actual) {
        isLock = false;
        mRefresh.setRefreshing(false);
        if(actual == null || !(actual instanceof JsonModal)) return;
        List<String> admins = new ArrayList<>();
        JsonModal data = (JsonModal) actual;
        JsonModal temp = data.asModal("extras");
        if(temp != null) {
            temp = data.asModal("files");
            if(temp != null) {
                // An empty or missing files array leaves the current rows in place instead of
                // clearing them.
                List<CdnInfo> list = data.toList(CdnInfo.class);
                if(list!=null && !list.isEmpty()) {
                    mAdapter.setNewData(list);
                }
                data.pop();
            }
            data.pop();
        }
        temp = data.asModal("actor");
        if(temp != null) {
            // asModal(i) enters element i and pop returns to the array before the next one, so
            // each role-1 actor adds its actorId.
            if(data.length() > 0) for(int i=0; i < data.length(); i++) {
                temp = data.asModal(i);
                if(temp != null) {
                    int role = data.optInt("role");
                    if(role == 1) { //管理员
                        admins.add(data.optString("actorId"));
                    }
                    data.pop();
                }
            }
            data.pop();
        }
        // Runs for every JsonModal reply, so the session's admin list becomes empty when the reply
        // has no actor array.
        mLive.setSession("admins", admins);
    }
    @Override
    public void onRefresh() {
        if (isLock) return;
        isLock = true;
        JsonModal form = new JsonModal(false);
        form.put("eid", LiveUtil.getEid());
        AjwxUtil.runAjwxTask(main, "onEvent@notice.event", form, this);
    }

    @Override
    public void onMessage(View panel, String msg, String target) {

    }

    @Override
    public void onShow(View panel) {
        mRefresh.setRefreshing(true);
        onRefresh();
    }

    class AttachAdapter extends BaseQuickAdapter<CdnInfo, BaseViewHolder> {
        private boolean enableDelete;

        public AttachAdapter(boolean editable) {
            super(R.layout.tv_live_attach_item);
            this.enableDelete = editable;
        }

        @Override
        protected void convert(BaseViewHolder helper, CdnInfo item) {
            helper.setText(R.id.title, item.getTitle());
            helper.addOnClickListener(R.id.lv_event_audio);
            helper.addOnClickListener(R.id.delete);
            // The row layout's root must be an EasySwipeMenuLayout; left swipe, which reveals
            // delete, is allowed only for moderators.
            EasySwipeMenuLayout menu = (EasySwipeMenuLayout) helper.itemView;
            menu.setCanLeftSwipe(enableDelete);
            // A missing MIME type is derived from the URL extension and stored on the item, e.g. a
            // URL ending in .pdf gives application/pdf, so a later preview gets it too; an unknown
            // extension leaves it null.
            if(TextUtils.isEmpty(item.getMime())) {
                String ext = MimeTypeMap.getFileExtensionFromUrl(item.getUrl());
                item.setMime(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            }
            int resId = AuxiPreviewFilePage.getIconResId(item.getMime());
            helper.setImageResource(R.id.icon, resId);
        }
    }
}
