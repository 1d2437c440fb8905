/*
 * Shows a live-stream report dialog in which the user picks one reason from a five-column grid,
 * may type a description and may attach up to three images, then submits a complaint. Each picked
 * image is hashed and looked up on the CDN by SHA-1 digest, uploaded only if that lookup returns
 * nothing, and its returned cid is stored in `cids` at the same position the image takes in the
 * grid. Both the upload chain and the submit run through `TaskDispatcher` as start/end method
 * pairs, and `isLock` is set while either is in flight. A result code of 0 closes the dialog by
 * posting "liveBack".
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.zhihu.matisse.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class AuxiLiveReportView implements
        AuxiPort, View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    /**
     * Report reasons shown in the grid; the text of the chosen entry is sent as the complaint
     * title.
     */
    private static final List<String> REPORT_LIST = new ArrayList<String>() {
        {
            add("抽烟/喝酒");
            add("色情内容");
            add("违法犯罪");
            add("未成年相关");
            add("危险行为");
            add("低俗恶搞");
            add("录像/盗播");
            add("侮辱谩骂");
            add("其他");
        }
    };

    /**
     * Attachment limit; it sizes `cids`, caps the picker and decides when the add tile is replaced
     * rather than shifted.
     */
    private static final int MAX_COUNT = 3;

    private CoreActivity main;
    private CoreModal modal;
    private AuxiLayout auxi;

    private EditText etDesc;
    private ReportAdapter reportAdapter;
    private ImageAdapter imageAdapter;

    /**
     * Cid per image slot, indexed like the image grid; slots with no upload stay null and are sent
     * as they are in `attachs`.
     */
    private String[] cids = new String[MAX_COUNT];
    /**
     * Set while an upload chain or a submit is running; the confirm button returns early while it
     * is set.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal param) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        auxi = (AuxiLayout) modal.getScaledLayout(R.id.auxi_report_live);
        initView();
        return auxi;
    }

    private void initView() {
        LinearLayout llRoot = auxi.findViewById(R.id.modal_root);
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) llRoot.getLayoutParams();
        // The dialog root takes 70% of the screen width, so a 1920 px wide screen gives a 1344 px
        // dialog.
        rootParams.width = (int) (main.getScreenWidth() * 0.7);
        llRoot.setLayoutParams(rootParams);

        etDesc = auxi.findViewById(R.id.et_report_live_desc);

        RecyclerView rvReport = auxi.findViewById(R.id.recyclerView);
        rvReport.setLayoutManager(new GridLayoutManager(rvReport.getContext(), 5));
        rvReport.addItemDecoration(new GridSpacesItemDecoration(modal.getScaledSize(8), 5, true));
        // A zero change duration makes rebinding after a selection change swap colours at once,
        // with no cross-fade.
        rvReport.getItemAnimator().setChangeDuration(0);

        reportAdapter = new ReportAdapter(REPORT_LIST);
        reportAdapter.setOnItemClickListener(this);
        rvReport.setAdapter(reportAdapter);

        RecyclerView rvUpload = auxi.findViewById(R.id.vip_selected_rv);
        rvUpload.setLayoutManager(new GridLayoutManager(rvUpload.getContext(), 6));
        rvUpload.addItemDecoration(new GridSpacesItemDecoration(modal.getScaledSize(8), 6, true));
        rvUpload.getItemAnimator().setChangeDuration(0);

        imageAdapter = new ImageAdapter();
        // The null entry is the add tile; tapping it opens the image picker, and it stays last in
        // the list until three images fill the grid.
        imageAdapter.addData((String) null);// 默认添加一张空图
        imageAdapter.setOnItemClickListener(this);
        rvUpload.setAdapter(imageAdapter);

        auxi.findViewById(R.id.ll_cancel).setOnClickListener(this);// 取消
        auxi.findViewById(R.id.ll_confirm).setOnClickListener(this);// 确认
    }

    /**
     * Runs as the start half of a dispatched task; the single element of the returned array is the
     * result code handed to `onAdviceEnd(int)`.
     */
    public Object onAdviceStart(final String reportItem) {
        JsonModal data = new JsonModal(false);
        data.put("subjectType", 6);// 主体类型
        data.put("subject", LiveUtil.getEid());// 主体标识
        data.put("category", "complaint");// 类型标识
        data.put("title", reportItem);// 反馈标题
        String desc = etDesc.getText().toString();
        // The description key is left out when the text box is empty.
        if (!TextUtils.isEmpty(desc)) {
            data.put("description", desc);// 描述内容
        }
        data.put("attachs", cids);// 附件标识
        NetReqParam param = new NetReqParam("POST", null);
        return new Object[]{main.getMainHttp().reqCode("cust.advice", LangUtil.toParams(data.toGeneric()), param, NetClient.AUXI_TEXT)};// 请求建议
    }

    public void onAdviceEnd(int code) {
        // Unlocks on success and on failure, so the user can submit again after a network error.
        isLock = false;
        if (code == 0) {
            modal.post(null, "liveBack");
            CommonUtil.toast("举报成功");
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ll_cancel:
                modal.post(null, "liveBack");
                break;
            case R.id.ll_confirm:
                // `ReportAdapter` starts with position 0 selected, so a reason is selected even
                // before the user taps one.
                int index = reportAdapter.getSelected();
                if (index != -1) {
                    // Stops a second submit while the first is still pending or while images are
                    // uploading.
                    if (isLock) return;
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(this,
                            "onAdviceStart", new Class[]{String.class}, new Object[]{reportAdapter.getItem(index)},
                            "onAdviceEnd", new Class[]{int.class}));
                } else {
                    CommonUtil.toast("请选择举报原因");
                }
                // Hides the keyboard after every confirm tap, whether or not a reason was
                // selected.
                InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof ReportAdapter) {
            ((ReportAdapter) adapter).selectItem(position);
        } else if (adapter instanceof ImageAdapter) {
            // Only the null add tile reacts to taps; tapping a thumbnail does nothing.
            if (adapter.getItem(position) == null) {
                JsonModal param = new JsonModal(false);
                // Remaining slots are 3 minus the images already shown: with only the add tile
                // (count 1) the picker may return 3, and with two images plus the tile (count 3)
                // it may return 1.
                param.put("max", MAX_COUNT - (imageAdapter.getItemCount() - 1));
                AuxiTaskPage.open(main.baseLayout.getWebParent(), 2, param, new AjwxTask() {
                    @Override
                    public void run() {
                    }

                    @Override
                    public void post(Object param) {
                        if (param == null) {
                            return;
                        }
                        // The picker returns one tab-separated string of local paths.
                        String[] paths = String.valueOf(param).split("\t");// 本地路径列表
                        isLock = true;
                        // Starts the chain at index 0; each end step hands back the next index
                        // until every path has been uploaded.
                        TaskDispatcher.push(new TaskSafeRef(AuxiLiveReportView.this,
                                "onUploadStart", new Class[]{String[].class, int.class}, new Object[]{paths, 0},
                                "onUploadEnd", new Class[]{String[].class, int.class, Object.class}));
                        CommonUtil.toast(main.getString(R.string.string_module_ls_other_uploading, 1, paths.length - 1));
                    }
                });
            }
        }
    }

    /**
     * Returns `{paths, next index, cdn reply}` on success and `{paths, -1, reply}` when hashing or
     * both CDN calls fail; for two paths, a successful first call returns index 1.
     */
    public Object onUploadStart(String[] paths, int i) {
        File file = new File(paths[i]);// 文件
        String hash = AssistUtil.toSHA1(file);// 文件哈希码
        if (hash == null) {
            return new Object[]{paths, -1, null};// 哈希错误
        }

        // Looks up the uppercase digest first, so a file the CDN already holds is not sent again.
        JsonModal ret = main.getMainHttp().reqModal(// 取文件信息
                "cdn", new String[]{"digest", hash.toUpperCase()}, null);
        if (ret == null) {
            // On a lookup miss the file is posted under the same digest path, with a content type
            // guessed from its file name.
            NetReqBody body = new NetReqBody("POST", file, URLConnection.guessContentTypeFromName(file.getName()));
            ret = main.getMainHttp().reqModal("cdn", new String[]{"digest", hash.toUpperCase()}, body);
        }

        if (main == null) {
            return null;// 不继续下一个
        }
        return ret == null || !(ret instanceof JsonModal) ? new Object[]{paths, -1, ret} : new Object[]{paths, i + 1, ret};
    }

    public Object onUploadEnd(String[] paths, int i, Object param) {
        // Any failure stops the whole chain and unlocks, so later paths in the batch are not
        // uploaded.
        if (i == -1) {
            CommonUtil.toast(R.string.modal_create_fail);
            isLock = false;
            return null;
        }

        CdnInfo info = ((JsonModal) param).toClass(CdnInfo.class);
        // The add tile sits at position count-1, which is where the new image will appear, so the
        // cid is stored at that same index.
        cids[imageAdapter.getItemCount() - 1] = info.getCid();// 保存文件标识，与图片位置对应

        int size = imageAdapter.getItemCount();
        int pos = size - 1;
        // Below the limit the image is inserted before the add tile, which moves right; at the
        // limit the tile is replaced. Starting from [tile]: [p1, tile], then [p1, p2, tile], then
        // [p1, p2, p3].
        if (size < MAX_COUNT) {
            // `i` is already the index of the next path, so the image just uploaded is `paths[i -
            // 1]`.
            imageAdapter.addData(pos, paths[i - 1]);
        } else {
            imageAdapter.getData().set(pos, paths[i - 1]);
            imageAdapter.notifyItemChanged(pos);
        }

        if (i < paths.length) {// 还有下一个要传的则继续
            CommonUtil.toast(main.getString(R.string.string_module_ls_other_uploading, i, paths.length - 1));
            // The returned array matches the parameters of `onUploadStart`, so upload continues
            // with `paths[i]`.
            return new Object[]{paths, i};
        }

        CommonUtil.toast("上传成功");
        isLock = false;
        return null;
    }

    static public class ReportAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        /**
         * Defaults to the first reason; it only changes through `selectItem`.
         */
        private int selected = 0;

        public ReportAdapter(List<String> list) {
            super(R.layout.view_layout_report_item, list);
        }

        public int getSelected() {
            return selected;
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            TextView tv = helper.getView(R.id.tv_report_item);
            tv.setText(item);
            // The selected item gets blue text and the selected outline; every other item gets
            // white text and the unselected outline.
            if (selected == helper.getAdapterPosition()) {
                tv.setTextColor(0xFF3093FF);
                tv.setBackgroundResource(com.elleno.onetalk.app.R.drawable.round_stroke_select);
            } else {
                tv.setTextColor(0xFFFFFFFF);
                tv.setBackgroundResource(com.elleno.onetalk.app.R.drawable.round_stroke_unselect);
            }
        }

        /**
         * Repeated taps on the selected item do nothing; otherwise the old and new positions are
         * both rebound so only one item is highlighted.
         */
        public void selectItem(int position) {
            if (selected == position) {
                return;
            }
            int old = selected;
            selected = position;
            notifyItemChanged(old);
            notifyItemChanged(position);
        }
    }

    /**
     * Non-static so `convert` can use the enclosing view's `modal` for scaled sizes.
     */
    class ImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public ImageAdapter() {
            super(R.layout.vip_selected_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            ImageView iv = helper.getView(R.id.iv_selected);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv.getLayoutParams();
            // The add tile shows a 32-unit scaled icon; a real image fills its cell with a bitmap
            // decoded straight from its local path.
            if (item == null) {
                iv.setImageResource(R.drawable.chat_detail_add);
                params.width = modal.getScaledSize(32);// 图标宽
                params.height = modal.getScaledSize(32);// 图标高
            } else {
                iv.setImageBitmap(BitmapFactory.decodeFile(item));
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            iv.setLayoutParams(params);
        }
    }
}
