/*
 * Builds a report form for the current live session or meeting: a three-column grid of fixed
 * reasons with one selectable, an optional description and a grid of up to three screenshots,
 * above a bottom submit button. Tapping the add cell opens a picker page, and the picked files are
 * then uploaded one by one through TaskDispatcher, with onUploadStart doing the transfer and
 * onUploadEnd placing the thumbnail and storing the returned cid in cids at that thumbnail's slot.
 * Submit sends the reason, description and cids to "cust.advice" through onAdviceStart and
 * onAdviceEnd, then closes with "liveBack". isLock is set during uploads and submits, and a submit
 * is refused while it is set.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.fix.SquareImageView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.PressTextView;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class AuxiLiveReportView implements AuxiPort, BaseQuickAdapter.OnItemChildClickListener, View.OnClickListener,
        View.OnKeyListener {

    /**
     * Caps the screenshot count and sizes cids; the image grid never holds more than this many
     * cells, the add cell included.
     */
    private static final int MAX_COUNT = 3;
    private static final int ID_UPLOAD = 0X101;
    private static final int ID_SUBMIT = 0X102;

    /**
     * The position chosen in ReportAdapter indexes this list, and that entry is sent as the report
     * title.
     */
    private static final List<String> REPORT_REASONS = new ArrayList<String>() {{
        add("抽烟/喝酒");
        add("色情内容");
        add("违法犯罪");
        add("未成年相关");
        add("危险行为");
        add("低俗恶搞");
        add("录像/盗播");
        add("侮辱谩骂");
        add("其他");
    }};

    private CoreModal modal;
    private CoreActivity main;
    private LiveUtil mLive;

    private boolean isLock;
    private EditText etDes;
    /**
     * Slot i holds the cid of the image in grid cell i; slots with no image stay null and are
     * still sent as "attachs".
     */
    private String cids[] = new String[MAX_COUNT];
    private ReportAdapter mAdapter;
    private ReportImageAdapter imageAdapter;

    @Override
    public View onLoad(Object host, int width, int height, JsonModal config) {
        modal = new CoreModal(host);
        main = modal.getMain();
        mLive = (LiveUtil)(modal.getFix().getTag());

        // 资源读取标识
        int dp10 = main.getResDimensionPixelSize(R.dimen.chat_default_margin);
        int dp12 = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        int dp36 = main.getResDimensionPixelSize(R.dimen.cam_icon_size_b);
        int dp40 = main.getResDimensionPixelSize(R.dimen.page_button_margin_vertical);
        int dp50 = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);

        // 页面布局框架
        AuxiLayout layout = new AuxiLayout(main);
        ScrollView sv1 = new ScrollView(layout.getContext());
        LinearLayout vLayout = new LinearLayout(sv1.getContext());
        vLayout.setOrientation(LinearLayout.VERTICAL);
        vLayout.setPadding(0, dp10, 0, dp10);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp10;
        lp.bottomMargin = dp10;

        TextView tvTitle1 = new TextView(vLayout.getContext());
        tvTitle1.setText("选择举报原因");
        tvTitle1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        vLayout.addView(tvTitle1, lp);
        RecyclerView rcyHotTopic1 = new RecyclerView(vLayout.getContext());
        // Reason grid: three columns with equal scaled spacing, which includes the outer edges.
        rcyHotTopic1.addItemDecoration(new GridSpacesItemDecoration(modal.getFix().getScaledSize(10), 3, true));
        rcyHotTopic1.setLayoutManager(new GridLayoutManager(main, 3));
        mAdapter = new ReportAdapter(REPORT_REASONS);
        rcyHotTopic1.setAdapter(mAdapter);
        vLayout.addView(rcyHotTopic1);

        TextView tvTitle2 = new TextView(vLayout.getContext());
        tvTitle2.setText("举报描述（选填）");
        tvTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        vLayout.addView(tvTitle2, lp);
        etDes = new EditText(vLayout.getContext());
        etDes.setBackgroundResource(R.drawable.chat_input_bg);
        etDes.setLines(5);
        etDes.setGravity(Gravity.TOP);
        // The word in the hint is "会议" when the live object reports a meeting or the session has
        // liveMeeting set, and "直播" otherwise.
        boolean isMeeting = mLive.isMeeting();
        if(!isMeeting) {
            isMeeting = mLive.getSession().optBoolean("liveMeeting");
        }
        String type = isMeeting ? "会议" : "直播";
        etDes.setHint(String.format("请描述具体违规情况，提交发生违规时的%s截图", type));
        etDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        etDes.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etDes.setOnKeyListener(this);
        vLayout.addView(etDes);

        TextView tvTitle3 = new TextView(vLayout.getContext());
        isMeeting = mLive.isMeeting();
        if(!isMeeting) {
            isMeeting = mLive.getSession().optBoolean("liveMeeting");
        }
        type = isMeeting ? "会议" : "直播";
        tvTitle3.setText(String.format("上传%s截图（选填）", type));
        tvTitle3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        vLayout.addView(tvTitle3, lp);
        RecyclerView rcyHotTopic2 = new RecyclerView(vLayout.getContext());
        rcyHotTopic2.setHasFixedSize(true);
        rcyHotTopic2.setNestedScrollingEnabled(false);
        // Column count is how many dp36 cells fit across the screen, rounded; for example a 1080
        // px screen with 108 px cells gives 10 columns.
        int count = Math.round((float)main.getScreenWidth() / dp36);
        rcyHotTopic2.setLayoutManager(new GridLayoutManager(main, count));
        rcyHotTopic2.addItemDecoration(new GridSpacesItemDecoration(modal.getFix().getScaledSize(16), count, true));
        imageAdapter = new ReportImageAdapter(R.layout.item_cloud_image);
        imageAdapter.setImgSize(dp36);
        // The null item is the add cell; uploads insert in front of it, so it stays last until the
        // grid is full.
        imageAdapter.addData((String)null);
        imageAdapter.setOnItemChildClickListener(this);
        rcyHotTopic2.setAdapter(imageAdapter);
        // The grid is held to one cell tall, so all cells share a single row.
        vLayout.addView(rcyHotTopic2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp36));

        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp1.leftMargin = dp12;
        lp1.rightMargin = dp12;
        sv1.addView(vLayout, lp1);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Leaves room at the bottom for the 40-high submit button so the scroll content is not
        // hidden under it.
        lp2.bottomMargin = modal.getFix().getScaledSize(60);
        layout.addView(sv1, lp2);

        PressTextView ptvSubmit = new PressTextView(layout.getContext());
        ptvSubmit.setId(ID_SUBMIT);
        ptvSubmit.setText("提交");
        ptvSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ptvSubmit.setTextColor(ContextCompat.getColor(main, com.elleno.imageeditor.R.color.image_color_white));
        ptvSubmit.setBackgroundResource(R.drawable.round_button_bg);
        ptvSubmit.setGravity(Gravity.CENTER);
        ptvSubmit.setOnClickListener(this);
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, modal.getFix().getScaledSize(40), Gravity.BOTTOM);
        lp3.leftMargin = dp40;
        lp3.rightMargin = dp40;
        lp3.bottomMargin = dp50;
        layout.addView(ptvSubmit, lp3);

        layout.setAgency(this);
        return layout;
    }

    /**
     * Uploads paths[index] by content hash: the SHA-1 digest is first looked up on "cdn", and the
     * file is POSTed with a content type guessed from its name only when that lookup returns null.
     * The returned array matches onUploadEnd's parameters; on success its index is one past the
     * file just handled, and -1 marks a failed hash or request.
     */
    public Object onUploadStart(String paths[], int index) {
        File file = new File(paths[index]);
        String sha1 = AssistUtil.toSHA1(file);
        if (sha1 == null) return new Object[]{paths, -1, null};

        JsonModal result = main.getMainHttp().reqModal("cdn", new String[]{"digest", sha1.toUpperCase()}, null);
        if (result == null) {
            String ct = URLConnection.guessContentTypeFromName(file.getName());
            result = main.getMainHttp().reqModal("cdn", new String[]{"digest", sha1.toUpperCase()}, new NetReqBody("POST", file, ct));
        }
        if (main != null) {
            if (result != null && result instanceof JsonModal) {
                return new Object[]{paths, index+1, result};
            } else {
                return new Object[]{paths, -1, result};
            }
        }
        return null;
    }

    /**
     * Runs after each onUploadStart. An index of -1 stops the chain, shows the upload error and
     * frees the lock. The array returned to continue matches onUploadStart's parameters (paths and
     * the next index), while null ends the chain.
     */
    public Object onUploadEnd(String paths[], int index, Object result) {
        if (index == -1) {
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
            return null;
        }

        JsonModal upload = (JsonModal) result;
        CdnInfo info = upload.toClass(CdnInfo.class);
        // index is one past the file just uploaded. With two paths, the first call returns index 1
        // and continues; the second reaches paths.length and finishes.
        int count = imageAdapter.getItemCount();
        // Worked through from an empty grid: first image, count 1, last 0, so the cid goes to
        // cids[0] and the grid becomes [p1, add]. Second image, count 2, last 1, giving [p1, p2,
        // add]. Third image, count 3 equals MAX_COUNT, so the add cell itself is replaced, giving
        // [p1, p2, p3].
        int last = count - 1;
        // The upload id is stored at the grid slot the image takes.
        cids[last] = info.getCid();
        if (count < MAX_COUNT) {
            // paths[index - 1] is the file just uploaded, because index already points past it.
            imageAdapter.addData(last, paths[index - 1]);
        } else {
            List<String> data = imageAdapter.getData();
            data.set(last, paths[index - 1]);
            imageAdapter.notifyItemChanged(last);
        }
        if(index < paths.length) {
            String txt = main.getString(R.string.uploading_multi, index, paths.length-1);
            CommonUtil.toast(txt);
            return new Object[]{paths, index};
        }
        CommonUtil.toast("上传成功");
        isLock = false;
        return null;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Only the add cell, whose item is null, reacts; tapping an existing screenshot does
        // nothing.
        if(adapter instanceof ReportImageAdapter) {
            Object obj = adapter.getItem(position);
            if(obj == null) {
                JsonModal config = new JsonModal(false);
                // The add cell is counted in getItemCount, hence the +1; with one image shown,
                // count is 2 and max = 3 - 2 + 1 = 2.
                int max = MAX_COUNT - imageAdapter.getItemCount() + 1;
                config.put("max", max);
                AuxiTaskPage.open(main.baseLayout.getWebParent(), 2, config, new AjwxTask() {
                    @Override
                    public void run() {}

                    @Override
                    public void post(Object result) {
                        if(result == null) return;
                        // The picker's result arrives as one tab-separated string of file paths.
                        String paths[] = String.valueOf(result).split("\t");
                        isLock = true;
                        // Starts the chain at index 0 with onUploadEnd as the follow-up step; the
                        // parameter types must match both method signatures for the calls to
                        // resolve.
                        TaskDispatcher.push(new TaskSafeRef(AuxiLiveReportView.this, "onUploadStart",
                                new Class[]{String[].class, int.class}, new Object[]{paths, 0},"onUploadEnd",
                                new Class[]{String[].class, int.class, Object.class}));
                        String txt = main.getString(R.string.uploading_multi, 1, paths.length-1);
                        CommonUtil.toast(txt);
                    }
                });
            }
        }
    }

    /**
     * Runs as the first step of the submit task. The description is added only when not empty. The
     * one-element array holds reqCode's result and matches onAdviceEnd's single int parameter.
     */
    public Object onAdviceStart(String reason) {
        JsonModal send = new JsonModal(false);
        send.put("subjectType", 6);
        send.put("subject", LiveUtil.getEid());
        send.put("category", "complaint");
        send.put("title", reason);
        String des = etDes.getText().toString();
        if(!TextUtils.isEmpty(des)) {
            send.put("description", des);
        }
        send.put("attachs", cids);
        NetReqParam param1 = new NetReqParam("POST", null);
        return new Object[]{main.getMainHttp().reqCode("cust.advice", LangUtil.toParams(send.toGeneric()), param1, NetClient.AUXI_TEXT)};
    }

    /**
     * A result of 0 means success and closes the panel; any other code keeps it open with the
     * entered data. The lock is freed either way.
     */
    public void onAdviceEnd(int result) {
        isLock = false;
        if(result != 0) {
            CommonUtil.toast("网络好像有问题，请稍后再试");
            return;
        }
        modal.post(null, "liveBack");
        CommonUtil.toast("举报成功");
    }

    @Override
    public void onClick(final View view) {
        if(view.getId() == ID_SUBMIT) {
            // Stays -1 until a reason has been tapped, and that is what blocks the submit.
            int select = mAdapter.getSelected();
            if(select != -1) {
                if(isLock) return;
                isLock = true;
                String reason = REPORT_REASONS.get(select);
                TaskDispatcher.push(new TaskSafeRef(this, "onAdviceStart",
                    new Class[]{String.class}, new Object[]{reason},"onAdviceEnd",
                    new Class[]{int.class}));
            } else {
                CommonUtil.toast("请选择举报原因");
            }

            // The keyboard is hidden on every submit tap, including the one rejected for having no
            // reason.
            InputMethodManager imm = (InputMethodManager)main.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back in the description field only drops focus to the core view and is consumed, so it
        // does not reach other back handling; every other key is left to the field.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            v.clearFocus();
            modal.getFix().requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Single-choice adapter over the reason list; selected is an adapter position, or -1 when
     * nothing is chosen.
     */
    private static class ReportAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        private int selected = -1;

        public ReportAdapter(List<String> data) {
            super(R.layout.item_topic_selected, data);
        }

        public void setSelected(int index) {
            selected = index;
        }

        public int getSelected() {
            return selected;
        }

        @Override
        protected void convert(final BaseViewHolder helper, String item) {
            helper.setText(R.id.tv_title, item)
                    .setTextColor(R.id.tv_title,
                            AppUtil.getResColor(helper.itemView.getContext(),
                                    selected == helper.getAdapterPosition() ? com.elleno.imageeditor.R.color.image_color_white : R.color.top_tip_text))
                    .setGone(R.id.iv_delete, false);
            helper.itemView.setBackgroundResource(selected == helper.getAdapterPosition() ?
                    R.drawable.news_tag_selected : R.drawable.chat_hint_bg);
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(helper.getAdapterPosition());
                }
            });
        }

        /**
         * Redraws both the old and the new row so only one looks selected; tapping the selected
         * row again changes nothing, so a reason cannot be cleared.
         */
        public void selectItem(int position) {
            if (position != selected) {
                int temp = selected;
                selected = position;
                notifyItemChanged(temp);
                notifyItemChanged(selected);
            }
        }
    }

    /**
     * Cells are square at imgSize; a path is shown decoded from its file, and null shows the add
     * icon. Both kinds register iv_img as a child click so onItemChildClick receives the tap.
     */
    private static class ReportImageAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        private int imgSize;

        public ReportImageAdapter(int layoutResId) {
            super(layoutResId);
        }

        public void setImgSize(int imgSize) {
            this.imgSize = imgSize;
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            SquareImageView iv = helper.getView(R.id.iv_img);
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            lp.width = imgSize;
            lp.height = imgSize;
            iv.setLayoutParams(lp);
            if (item != null) {
                Bitmap bm = BitmapFactory.decodeFile(item);
                helper.setImageBitmap(R.id.iv_img, bm).addOnClickListener(R.id.iv_img);
            } else {
                helper.setImageResource(R.id.iv_img, R.drawable.chat_detail_add).addOnClickListener(R.id.iv_img);
            }
        }
    }
}
