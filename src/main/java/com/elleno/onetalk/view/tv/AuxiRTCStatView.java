/*
 * Shows an overlay with live call statistics in three tables (overall, video, audio) and refreshes
 * them from tab-separated "talk_report" messages. onLoad reads the optional extras, creates the
 * per-stream maps and builds the view tree. onMessage splits each message into 8-field records and
 * passes them to update, through TaskDispatcher.postLatch with a 5000 ms argument. update adds,
 * rewrites or removes rows, finding tables by child index in llPanel and rows by a tag equal to
 * the stream id. videoMap and audioMap keep each stream's previous size so the next report can
 * show a difference.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuxiRTCStatView implements AuxiPort, AuxiPost, OnShowEvent, CoreFree
        , View.OnClickListener {
    /**
     * auxi is the root view that onLoad returns, and modal wraps the object passed to onLoad; main
     * is taken from modal.
     */
    private AuxiLayout auxi; private CoreModal modal;
    private CoreActivity main;

    /**
     * Both stay null when extras has no "extras" object; title feeds the header text and a
     * non-null entry changes what onClick does.
     */
    private String entry, title;
    /**
     * Maps a stream id to the size from the last report; update subtracts it from the new size for
     * the rate column and drops the key when the stream vanishes.
     */
    private Map<String, Float> videoMap, audioMap;

    /**
     * Holds the three tables in a fixed order (0 overall, 1 video, 2 audio); update reaches them
     * by these indices, so the order in initView must not change.
     */
    private LinearLayout llPanel;

    /**
     * Fields are read before initView because initHeader shows title, and the maps must exist
     * before the first report reaches update.
     */
    @Override public View onLoad(Object modal, int width, int height, JsonModal extras) {
        this.modal = new CoreModal(modal); main = this.modal.getMain();

        if (extras.asModal("extras") != null) {
            entry = extras.optString("entry");
            title = extras.optString("title");
            // pop leaves the nested "extras" object that asModal entered.
            extras.pop();
        }

        videoMap = new HashMap<>();
        audioMap = new HashMap<>();

        auxi = new AuxiLayout(main);
        auxi.setBackgroundColor(main.getResColor(R.color.alert_shadow));
        auxi.setClickable(true);

        initView(); auxi.setAgency(this);
        return auxi;
    }

    private void initView() {
        Context context = auxi.getContext();
        LinearLayout llMain = new LinearLayout(context);
        llMain.setOrientation(LinearLayout.VERTICAL);
        llMain.setBackgroundResource(R.drawable.power_menu_bg);
        llMain.setGravity(Gravity.CENTER_HORIZONTAL);

        initHeader(llMain);

        NestedScrollView scrollView = new NestedScrollView(llMain.getContext());
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        llPanel = new LinearLayout(scrollView.getContext());
        llPanel.setOrientation(LinearLayout.VERTICAL);
        llPanel.setPadding(0, 0, 0, modal.getScaledSize(20));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = modal.getScaledSize(20);

        // Each table's child 1 is the bordered box whose child 0 is the header row; data rows are
        // appended after it, which is why update's row loops start at 1.
        llPanel.addView(createTable(llPanel.getContext(), "总览", new String[]{
                "发送数据量(MB)", "接收数据量(MB)", "发送速率(KB/s)", "接收速率(KB/s)"}), params);
        llPanel.addView(createTable(llPanel.getContext(), "视频", new String[]{
                "名称", "收/发", "分辨率", "数据量(MB)", "速率(KB/s)", "丢包率"}), params);
        llPanel.addView(createTable(llPanel.getContext(), "音频", new String[]{
                "名称", "收/发", "编码", "数据量(KB)", "速率(KB/s)", "丢包率"}), params);
        scrollView.addView(llPanel);
        // The scroll area is 60% of the screen width, e.g. 0.6 × 1920 = 1152 px.
        llMain.addView(scrollView, new LinearLayout.LayoutParams((int) (0.6 * main.getScreenWidth()),
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams2.topMargin = main.getResDimensionPixelSize(R.dimen.plus_bar_height);
        auxi.addView(llMain, layoutParams2);
    }

    private void initHeader(LinearLayout llMain) {
        View viewHead = modal.getScaledLayout(R.layout.modal_header);

        // The header's btnCollect view is reused as the title label, and btnHome routes its click
        // to onClick.
        TextView tvTitle = viewHead.findViewById(R.id.btnCollect);
        tvTitle.setText(title);
        viewHead.findViewById(R.id.btnHome).setOnClickListener(this);

        llMain.addView(viewHead, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, modal.getScaledSize(58)));
    }

    /**
     * Returns a vertical layout with the title at index 0 and the bordered box at index 1, the
     * shape that update's getChildAt(1) calls expect.
     */
    private View createTable(Context context, String title, String[] items) {
        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);

        TextView tvTitle = new TextView(table.getContext());
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        tvTitle.setTextColor(0xff8A9CAF);
        tvTitle.setText(title);
        table.addView(tvTitle);

        LinearLayout linearLayout = new LinearLayout(table.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundResource(R.drawable.round_stroke_unselect);

        LinearLayout linear = new LinearLayout(linearLayout.getContext());
        linear.setOrientation(LinearLayout.HORIZONTAL);

        // One params object is shared by every header cell; weight 1 with zero width gives equal
        // columns, matching createItem's rows.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, modal.getScaledSize(36), 1);
        for (String str : items) {
            TextView textView = new TextView(linear.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(0xff8A9CAF);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            textView.setText(str);
            linear.addView(textView, params);
        }

        linearLayout.addView(linear, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.topMargin = modal.getScaledSize(8);

        table.addView(linearLayout, params2);
        return table;
    }

    private void update(JsonModal report) {
        List<String> videoList = new ArrayList<>(), audioList = new ArrayList<>();

        // Counts are taken before any row is added, so the removal loops below only visit rows
        // that existed before this report.
        LinearLayout video = (LinearLayout) ((LinearLayout) llPanel.getChildAt(1))
                .getChildAt(1);
        int nVideo = video.getChildCount();

        LinearLayout audio = (LinearLayout) ((LinearLayout) llPanel.getChildAt(2))
                .getChildAt(1);
        int nAudio = audio.getChildCount();

        float sizeSend = 0, sizeRecv = 0;

        for (int i = 0; i < report.length(); i++) {
            // Elements that are not objects are skipped; otherwise each element is entered here
            // and left by pop at the end of the pass.
            if (report.asModal(i) == null) continue;
            // Size is in KB as parsed in onMessage; every stream adds to either the sent or the
            // received total.
            float size = report.optFloat("size");
            if (report.optBoolean("sent")) sizeSend += size;
            else sizeRecv += size;

            String str = report.optString("id");
            if (report.optBoolean("audio")) {
                // A known stream's row is found by tag; the rate is the rounded difference from
                // the previous size, e.g. 150.4 − 100.0 → 50. Audio size is shown in KB.
                if (audioMap.containsKey(str)) {
                    for (int j = 1; j < audio.getChildCount(); j++) {
                        LinearLayout linear = (LinearLayout) audio.getChildAt(j);

                        if (linear.getTag() != null &&
                                TextUtils.equals(String.valueOf(linear.getTag()), str)) {
                            updateItem(linear, new Object[]{
                                    report.optString("name"),
                                    report.optBoolean("sent") ? "发" : "收",
                                    report.optString("codec"),
                                    String.format("%.2f", size),
                                    Math.round(size - audioMap.get(str)),
                                    report.optString("lost")
                            });
                            break;
                        }
                    }
                } else {
                    // A new stream gets a row tagged with its id and a rate of 0, since there is
                    // no earlier size to subtract.
                    LinearLayout linear = createItem(audio.getContext(), new Object[]{
                            report.optString("name"),
                            report.optBoolean("sent") ? "发" : "收",
                            report.optString("codec"),
                            String.format("%.2f", size),
                            0, report.optString("lost")
                    });
                    linear.setTag(str);
                    audio.addView(linear);
                }

                // 更新记录
                audioMap.put(str, size);
                audioList.add(str);
            } else {
                // Video follows the same path as audio but shows size divided by 1024, i.e. in MB.
                if (videoMap.containsKey(str)) {
                    for (int j = 1; j < video.getChildCount(); j++) {
                        LinearLayout linear = (LinearLayout) video.getChildAt(j);

                        if (linear.getTag() != null &&
                                TextUtils.equals(String.valueOf(linear.getTag()), str)) {
                            updateItem(linear, new Object[]{
                                    report.optString("name"),
                                    report.optBoolean("sent") ? "发" : "收",
                                    report.optString("codec"),
                                    String.format("%.2f", size / 1024),
                                    Math.round(size - videoMap.get(str)),
                                    report.optString("lost")
                            });
                            break;
                        }
                    }
                } else {
                    LinearLayout linear = createItem(video.getContext(), new Object[]{
                            report.optString("name"),
                            report.optBoolean("sent") ? "发" : "收",
                            report.optString("codec"),
                            String.format("%.2f", size / 1024),
                            0, report.optString("lost")
                    });
                    linear.setTag(str);
                    video.addView(linear);
                }

                // 更新记录
                videoMap.put(str, size);
                videoList.add(str);
            }

            report.pop();
        }

        // The overall table gets its single data row (index 1) on the first report, with both
        // rates 0.
        LinearLayout table = (LinearLayout) ((LinearLayout) llPanel.getChildAt(0))
                .getChildAt(1);

        LinearLayout linear;
        if (table.getChildCount() < 2) {
            linear = createItem(table.getContext(), new Object[]{
                    sizeSend != 0 ? String.format("%.2f", sizeSend / 1024) : 0,
                    sizeRecv != 0 ? String.format("%.2f", sizeRecv / 1024) : 0,
                    0, 0
            });
            table.addView(linear);
        } else {
            linear = (LinearLayout) table.getChildAt(1);

            int rateSend = 0, rateRecv = 0;
            // The previous totals come back from the tag written below ("send\trecv"); a negative
            // difference, as when a stream drops out and the total shrinks, is clamped to 0.
            if (linear.getTag() != null) {
                String[] array = linear.getTag().toString().split("\t");
                rateSend = Math.round(sizeSend - Float.parseFloat(array[0]));
                if (rateSend < 0) rateSend = 0;
                rateRecv = Math.round(sizeRecv - Float.parseFloat(array[1]));
                if (rateRecv < 0) rateRecv = 0;
            }

            updateItem(linear, new Object[]{
                    sizeSend != 0 ? String.format("%.2f", sizeSend / 1024) : 0,
                    sizeRecv != 0 ? String.format("%.2f", sizeRecv / 1024) : 0,
                    rateSend, rateRecv
            });
        }
        // Saved after every report so the next call can compute rates.
        linear.setTag(String.format("%f\t%f", sizeSend, sizeRecv));

        // Walks backward so removeViewAt does not shift rows not yet visited; index 0, the header,
        // is skipped. A row whose id is missing from this report is removed from the view and the
        // map.
        for (int i = nVideo - 1; i > 0; i--) {
            View it = video.getChildAt(i);
            if (it != null && it.getTag() != null) {
                String str = String.valueOf(it.getTag());
                if (!videoList.contains(str)) {
                    video.removeViewAt(i);
                    videoMap.remove(str);
                }
            }
        }

        for (int i = nAudio - 1; i > 0; i--) {
            View it = audio.getChildAt(i);
            if (it != null && it.getTag() != null) {
                String str = String.valueOf(it.getTag());
                if (!audioList.contains(str)) {
                    audio.removeViewAt(i);
                    audioMap.remove(str);
                }
            }
        }
    }

    /**
     * Builds a data row of equal-weight white cells with a scaled minimum height of 32;
     * String.valueOf lets callers mix strings and numbers.
     */
    private LinearLayout createItem(Context context, Object[] items) {
        LinearLayout linear = new LinearLayout(context);
        linear.setMinimumHeight(modal.getScaledSize(32));
        linear.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        for (Object it : items) {
            TextView textView = new TextView(linear.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(0xffffffff);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            textView.setText(String.valueOf(it));
            linear.addView(textView, params);
        }
        return linear;
    }

    /**
     * Only the first items.length cells are rewritten; extra cells keep their text. Every child is
     * cast to TextView, as createItem builds them.
     */
    private void updateItem(LinearLayout linear, Object[] items) {
        for (int i = 0; i < linear.getChildCount(); i++) {
            TextView textView = (TextView) linear.getChildAt(i);
            if (i >= items.length) continue;
            textView.setText(String.valueOf(items[i]));
        }
    }

    @Override public void onMessage(View view, final String message, String name) {
        // Messages with any other name are ignored.
        if (TextUtils.equals(name, "talk_report")) {
            // Fields per record: id, name, sent flag, kind, codec, size, lost; the eighth field of
            // each group is not read.
            final String[] array = message.split("\t"); // n x 8 elements
            TaskDispatcher.postLatch(new Runnable() { @Override public void run() {
                int len = array.length;
                // Fewer than 8 fields yields no report; the loop bound drops a trailing partial
                // record, e.g. 20 fields give records at 0 and 8 and ignore elements 16–19.
                if (len < 8) return;

                JsonModal report = new JsonModal(true);
                for (int i = 0; i <= len - 8; i+=8) {
                    // Each record is bracketed by push and pop, the same nesting that update walks
                    // with asModal and pop.
                    report.push(false);

                    report.put("id", array[i]);
                    report.put("name", array[i + 1]);
                    report.put("sent", Boolean.parseBoolean(array[i + 2]));
                    // Only the kind "audio" marks an audio stream; any other value is treated as
                    // video.
                    report.put("audio", TextUtils.equals(array[i + 3], "audio"));
                    report.put("codec", array[i + 4]);
                    report.put("size", Float.parseFloat(array[i + 5])); // KB
                    report.put("lost", array[i + 6]);

                    report.pop();
                }

                update(report);
            }}, 5 * 1000L); // 5s更新
        }
    }

    /**
     * Paired with destroy: "open" and "close" for "rtc_statistics" are posted to main.baseLayout
     * when the panel shows and when it is freed.
     */
    @Override public void onShow(View view) {
        main.baseLayout.postToBehind("open", "rtc_statistics");
    }

    @Override public void destroy() {
        main.baseLayout.postToBehind("close", "rtc_statistics");
    }

    /**
     * With an entry from extras the click posts it through modal; without one the top view is
     * closed.
     */
    @Override public void onClick(View v) {
        if (entry != null) modal.post(null, entry);
        else FixUtil.closeTop(main);
    }

}
