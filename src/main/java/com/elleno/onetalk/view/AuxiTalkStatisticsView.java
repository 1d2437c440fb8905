/*
 * Shows an overlay with live call statistics: totals in a header and one row per media track,
 * grouped under a video title row and an audio title row. onLoad builds the view tree and seeds
 * the adapter with the two title rows. Each "talk_report" message in onMessage is parsed into
 * eight-field track records. Each record is posted to StatisticAdapter.updateData, which updates a
 * matching row or adds a new one in its group. The header totals are then recomputed, and rows
 * whose ids are missing from the report are removed. StatisticAdapter keeps audioPos as the
 * boundary between the two groups, so every insert and removal must go through its addData and
 * remove overrides.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every dismiss path (back key, a click on the backdrop, list or header, or a click on a row's
 * list_item child) ends in close().
 */
public class AuxiTalkStatisticsView implements AuxiPort, AuxiPost, CoreFree,
        View.OnKeyListener,
        View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Host activity taken from the handle; supplies resources and baseLayout, and is the context
     * for the close task.
     */
    private CoreActivity main;
    /**
     * Root view returned by onLoad; its isClosed flag stops report handling once the overlay is
     * gone.
     */
    private FixCoreView core;

    /**
     * Holds the title and track rows; onMessage also reaches the header through it.
     */
    private StatisticAdapter mAdapter;

    /**
     * The two seed items have only a mediaType and no id, so both are title rows: video at
     * position 0 and audio at position 1, which matches audioPos starting at 1.
     */
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {

        main = new CoreModal(handle).getMain();

        core = new FixCoreView(main);
        core.setBackgroundColor(main.getResources().getColor(R.color.alert_shadow));
        core.setOnClickListener(this);
        core.setOnKeyListener(this);

        RecyclerView recyclerView = new RecyclerView(core.getContext());
        recyclerView.setBackgroundColor(0xFF000000);
        int pad = main.getResDimensionPixelSize(com.chad.library.R.dimen.dp_10);
        recyclerView.setPadding(pad, pad, pad, pad);
        recyclerView.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(main));
        // With a zero change duration, the notifyItemChanged calls on every report update rows in
        // place instead of cross-fading them.
        recyclerView.getItemAnimator().setChangeDuration(0);

        List<StatisticInfo> list = new ArrayList<>();
        list.add(new StatisticInfo("video"));
        list.add(new StatisticInfo("audio"));
        mAdapter = new StatisticAdapter(list);
        // The header must exist before the first report, because onMessage reads its totals row.
        mAdapter.setHeaderView(createHeadView(recyclerView));
        mAdapter.setOnItemChildClickListener(this);

        recyclerView.setAdapter(mAdapter);

        // The list wraps its content, so taps on the area of core below it reach core's click
        // listener and close the overlay.
        core.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        core.setAgency(this);

        return core;
    }

    /**
     * Runs on TaskDispatcher, so the texts appear after this call returns. Child i of the row
     * shows texts[i]. A missing child is created as a centred white TextView; an existing one only
     * has its text replaced, so later calls reuse the same views.
     */
    private void setHeadText(final LinearLayout headerLayout, final Object[] texts) {
        if (headerLayout == null || texts == null || texts.length == 0) return;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = null;
                for (int i = 0; i < texts.length; i++) {
                    View textView = headerLayout.getChildAt(i);
                    if (textView == null) {
                        textView = new TextView(headerLayout.getContext());
                        ((TextView) textView).setGravity(Gravity.CENTER);
                        ((TextView) textView).setText(String.valueOf(texts[i]));
                        ((TextView) textView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                        ((TextView) textView).setTextColor(Color.WHITE);
                        if (params == null) {
                            // One weighted LayoutParams (width 0, weight 1) is created lazily and
                            // shared by all new cells, so four cells split the row into equal
                            // quarters.
                            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        }
                        headerLayout.addView(textView, params);
                    } else {
                        ((TextView) textView).setText(String.valueOf(texts[i]));
                    }
                }
            }
        });
    }

    /**
     * Children are added in a fixed order: title 0, divider 1, label row 2, totals row 3.
     * onMessage finds the totals by index 3, so inserting a child before it shifts that lookup.
     */
    private View createHeadView(RecyclerView recyclerView) {
        LinearLayout header = new LinearLayout(recyclerView.getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setOnClickListener(this);

        TextView title = new TextView(header.getContext());
        title.setText("总览");
        title.setTextColor(Color.WHITE);
        header.addView(title);

        View divider = new View(header.getContext());
        divider.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.page_content_divider_height));
        lp.topMargin = lp.bottomMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        header.addView(divider, lp);

        LinearLayout textRow1 = new LinearLayout(header.getContext());
        textRow1.setOrientation(LinearLayout.HORIZONTAL);
        setHeadText(textRow1, new String[]{"发送数据量(MB)", "接收数据量(MB)", "发送速率(KB/s)", "接收速率(KB/s)"});
        header.addView(textRow1);

        LinearLayout textRow2 = new LinearLayout(header.getContext());
        textRow2.setOrientation(LinearLayout.HORIZONTAL);
        // The totals start at "0" so the first report's parseFloat of the old values has a number
        // to read.
        setHeadText(textRow2, new Integer[]{0, 0, 0, 0});
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        header.addView(textRow2, lp);

        return header;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        close();
    }

    /**
     * The position is captured when the removal is posted, not when it runs.
     */
    private void removeTrackOnUi(final int position) {
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                mAdapter.remove(position);
            }
        },5000);
    }

    /**
     * "loaded" posts "open" with "rtc_statistics" to the base layout, and destroy posts the
     * matching "close".
     */
    @Override
    public void onMessage(View port, String msg, String tag) {
        if (TextUtils.equals(tag, "loaded")) {
            main.baseLayout.postToBehind("open", "rtc_statistics");
        } else if (TextUtils.equals(tag, "talk_report")) {
            // Tab-separated report, eight fields per track
            String[] list = msg.split("\t");
            // Fewer than eight fields cannot hold a single record, and reports arriving after the
            // overlay closed are dropped.
            int whole = list.length;
            if (whole < 8 || core.isClosed) return;
            List<String> videoIds = new ArrayList<>();
            List<String> audioIds = new ArrayList<>();
            float allSend = 0;
            float allRecv = 0;
            // Steps one record at a time while a full record remains. For example, 17 fields give
            // records at 0 and 8, and field 16 is ignored.
            for (int i = 0; i <= whole - 8; i += 8) {
                final JsonModal track = new JsonModal(false);
                track.put("id", list[i + 0]);
                track.put("name", list[i + 1]);
                boolean send = Boolean.parseBoolean(list[i + 2]);
                track.put("sent", send);
                track.put("mediaType", list[i + 3]);
                // Any media type other than "video" is counted as audio.
                if(TextUtils.equals(list[i + 3],"video")) {
                    videoIds.add(track.optString("id"));
                } else {
                    audioIds.add(track.optString("id"));
                }
                track.put("codec", list[i + 4]);
                track.put("byteSize", list[i + 5]);
                // Field 5 is parsed as a float into the sent or received total according to field
                // 2; non-numeric text makes parseFloat throw NumberFormatException.
                if (send) {
                    allSend += Float.parseFloat(list[i + 5]);
                } else {
                    allRecv += Float.parseFloat(list[i + 5]);
                }
                // A newly added row keeps this value as its rate until the next report, when
                // updateData replaces it with a difference.
                track.put("rate", list[i + 5]);
                track.put("lost", list[i + 6]);
                TaskDispatcher.postLatch(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.updateData(track);
                    }
                },5000);
            }
            // The header layout's first child is the LinearLayout built by createHeadView, and
            // child 3 of that is the totals row.
            LinearLayout headerView = (LinearLayout) mAdapter.getHeaderLayout().getChildAt(0);
            LinearLayout allRow = (LinearLayout) headerView.getChildAt(3);
            String oldSend = ((TextView) allRow.getChildAt(0)).getText().toString();
            String oldRecv = ((TextView) allRow.getChildAt(1)).getText().toString();
            // The old text is the previous total divided by 1024, so multiplying it by 1024 brings
            // it back to the unit of allSend before subtracting. For example, old "1.00" and
            // allSend 1536 give rateSend 512.
            int rateSend = Math.round(allSend - Float.parseFloat(oldSend) * 1024);
            int rateRecv = Math.round(allRecv - Float.parseFloat(oldRecv) * 1024);
            // Locale.US keeps a period as the decimal separator, so the next report can parse
            // these strings back with parseFloat.
            setHeadText(allRow, new Object[]{
                    String.format(Locale.US, "%.2f", allSend / 1024),
                    String.format(Locale.US, "%.2f", allRecv / 1024),
                    rateSend, rateRecv});
            // Audio rows sit after audioPos. Walking from the end downward means that, when the
            // posted removals run in posting order, each one leaves the lower positions it has not
            // reached yet unchanged.
            for (int i = mAdapter.getData().size() - 1; i > mAdapter.getAudioPos(); --i) {
                if (!audioIds.contains(mAdapter.getData().get(i).getId())) {
                    removeTrackOnUi(i);
                }
            }
            // Video rows sit between position 0 (the video title, never visited) and audioPos.
            for (int i = mAdapter.getAudioPos() - 1; i > 0; --i) {
                if (!videoIds.contains(mAdapter.getData().get(i).getId())) {
                    removeTrackOnUi(i);
                }
            }
        }
    }

    /**
     * Asks the host, through an Ajwx "layout" task, to remove this layout; destroy then runs the
     * "close" notification.
     */
    private void close() {
        JsonModal layout = new JsonModal(false);
        layout.put("type", "$t");
        layout.put("remove", -1);
        AjwxUtil.runAjwxTask(main, "layout", layout, null);
    }

    @Override
    public boolean onKey(View view, int code, KeyEvent keyEvent) {
        if (code == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        close();
    }

    @Override
    public void destroy() {
        main.baseLayout.postToBehind("close", "rtc_statistics");
    }

    /**
     * Field names match the keys onMessage puts into each track JsonModal, which updateData
     * converts with toClass. rate, byteSize and lost are kept as strings.
     */
    public static class StatisticInfo extends JsonClass implements MultiItemEntity {
        public static final int TYPE_TITLE = 0;
        public static final int TYPE_LIST = 1;

        private String id;
        private String name;
        private boolean sent;
        private String mediaType;

        private String codec;
        private String rate;
        private String byteSize;
        private String lost;

        public StatisticInfo() {
        }

        public StatisticInfo(String mediaType) {
            this.mediaType = mediaType;
        }

        public boolean isVideo() {
            return TextUtils.equals(mediaType,"video");
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSent() {
            return sent;
        }

        public void setSent(boolean sent) {
            this.sent = sent;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getCodec() {
            return codec;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public String getByteSize() {
            return byteSize;
        }

        public void setByteSize(String byteSize) {
            this.byteSize = byteSize;
        }

        public String getRate() {
            return rate;
        }

        public void setRate(String rate) {
            this.rate = rate;
        }

        public String getLost() {
            return lost;
        }

        public void setLost(String lost) {
            this.lost = lost;
        }

        @Override
        public int getItemType() {
            // A null or empty id marks a title row and any other id a track row, which is how the
            // two seed items become titles.
            return !TextUtils.isEmpty(id) ? TYPE_LIST : TYPE_TITLE;
        }
    }

    /**
     * Row order is: video title at 0, video rows, audio title at audioPos, audio rows.
     */
    private static class StatisticAdapter extends BaseMultiItemQuickAdapter<StatisticInfo, BaseViewHolder> {

        // Position of the audio title row; video rows sit above it
        private int audioPos = 1;


        public StatisticAdapter(List<StatisticInfo> list) {
            super(list);
            addItemType(StatisticInfo.TYPE_TITLE, R.layout.item_talk_statistic_head);
            addItemType(StatisticInfo.TYPE_LIST, R.layout.item_talk_statistic);
        }

        /**
         * Title rows choose their labels by isVideo. Track rows show byteSize divided by 1024 for
         * video and raw for audio, and the parseFloat there needs a numeric byteSize.
         */
        @Override
        protected void convert(BaseViewHolder holder, StatisticInfo item) {
            switch (holder.getItemViewType()) {
                case StatisticInfo.TYPE_TITLE:
                    holder.setText(R.id.tv_title, item.isVideo() ? "视频：" : "音频：")
                            .setText(R.id.tv_codec, item.isVideo() ? "分辨率" : "编码")
                            .setText(R.id.tv_size, String.format("数据量(%s)", item.isVideo() ? "MB" : "KB"));
                    break;
                case StatisticInfo.TYPE_LIST:
                    holder.setText(R.id.tv_name, item.getName())
                            .setText(R.id.tv_type, item.isSent() ? "发" : "收")
                            .setText(R.id.tv_codec, item.getCodec())
                            .setText(R.id.tv_size, item.isVideo() ? String.format("%.2f", Float.parseFloat(item.getByteSize()) / 1024) : item.getByteSize())
                            .setText(R.id.tv_rate, item.getRate())
                            .setText(R.id.tv_lost, item.getLost());
                    break;
            }
            // Registers the list_item child for clicks, which reach onItemChildClick and close the
            // overlay.
            holder.addOnClickListener(com.zhihu.matisse.R.id.list_item);
        }

        public int getAudioPos() {
            return audioPos;
        }

        /**
         * A row matches only when both id and media type match. Its rate becomes the byte-size
         * difference since the last report, rounded; for example, old "2048" and new "2560" give
         * "512". The notify position adds the header count, because adapter positions include the
         * header.
         */
        private void updateData(JsonModal track) {
            String id = track.optString("id");
            String mediaType = track.optString("mediaType");
            for (int i = 0; i < mData.size(); i++) {
                StatisticInfo info = mData.get(i);
                if (TextUtils.equals(id, info.getId()) && TextUtils.equals(mediaType,info.getMediaType())) {
                    info.setCodec(track.optString("codec"));
                    info.setLost(track.optString("lost"));
                    String byteSize = track.optString("byteSize");
                    float rate = Float.parseFloat(byteSize) - Float.parseFloat(info.getByteSize());
                    info.setRate(String.valueOf(Math.round(rate)));
                    info.setByteSize(byteSize);
                    notifyItemChanged(getHeaderLayoutCount() + i);
                    return;
                }
            }
            addData(track.toClass(StatisticInfo.class));
        }

        /**
         * Sent video goes just below the video title at 1, and received video just above the audio
         * title at audioPos; both then push the audio title down one. Sent audio goes just below
         * the audio title and received audio at the end. For example, with audioPos 1 a received
         * video row lands at 1 and audioPos becomes 2.
         */
        @Override
        public void addData(StatisticInfo data) {
            if (data.isVideo()) {
                super.addData(data.isSent() ? 1 : audioPos, data);
                audioPos++;
            } else if (data.isSent()) {
                super.addData(audioPos + 1, data);
            } else {
                super.addData(data);
            }
        }

        @Override
        public void remove(int position) {
            // The boundary is moved before the row is removed, while the item can still be read.
            if (mData.get(position).isVideo()) {
                audioPos--;
            }
            super.remove(position);
        }
    }
}
