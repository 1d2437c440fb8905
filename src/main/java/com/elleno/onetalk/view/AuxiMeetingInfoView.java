/*
 * Builds a meeting details sheet pinned to the bottom of a shaded backdrop, with the meeting
 * number, the password and a network quality row. onLoad stores the number and password in fields.
 * The add* helpers then append rows and dividers to one vertical panel. The copy icons and the
 * network row get fixed ids, so one onClick can route all of them. Tapping the backdrop or
 * pressing back calls close, which sends a layout task through AjwxUtil; tapping the network row
 * can instead ask for the talk statistics view.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.PressImageView;

/**
 * 会议信息
 */
public class AuxiMeetingInfoView implements AuxiPort, View.OnKeyListener, View.OnClickListener{
    /**
     * View ids set on the two copy icons and the network row; onClick switches on them, so the
     * three values must stay distinct.
     */
    private static final int ID_MEETING_NUMBER_COPY = 0x0101;
    private static final int ID_MEETING_CODE_COPY = 0x0102;
    private static final int ID_NET_LEVEL = 0x0103;

    private CoreActivity main;

    private String meetingNum;
    private String meetingPwd;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal dataIn) {
        AuxiModal model = new AuxiModal(handle);
        main = model.getMain();

        // A missing "num" or "pwd" key shows "***", and a copy button would then put that same
        // placeholder on the clipboard.
        meetingNum = dataIn.optString("num", "***");
        meetingPwd = dataIn.optString("pwd", "***");;

        FixCoreView root = new FixCoreView(main);
        root.setBackgroundColor(main.getResources().getColor(R.color.alert_shadow));
        // The root fills the overlay, so its click listener turns a tap on the shaded area outside
        // the panel into close; the key listener catches back.
        root.setOnClickListener(this);
        root.setOnKeyListener(this);

        LinearLayout layout = new LinearLayout(root.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int p = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        layout.setPadding(p, p, p, p);

        int r = (int) (CoreActivity.DEVICE_DENSITY * 5f);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.WHITE);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top two corners are rounded by about 5dp and the bottom edge sits flush.
        drawable.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        layout.setBackground(drawable);

        // Gives the panel its own click handling, so taps inside it are consumed here rather than
        // reaching the root; such a click matches no case in onClick and does nothing.
        layout.setOnClickListener(this);

        TextView tv = new TextView(layout.getContext());
        setText(tv, "会议信息");
        layout.addView(tv);
        addDivider(layout);

        addMeetingItem(layout, "会议号", meetingNum, ID_MEETING_NUMBER_COPY);
        addDivider(layout);
        addMeetingItem(layout, "会议密码", meetingPwd, ID_MEETING_CODE_COPY);
        addDivider(layout);
        addNetItem(layout);
        addDivider(layout);

        // Gravity.BOTTOM pins the full-width panel to the bottom of the root.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(layout, params);

        return root;
    }

    private void addNetItem(LinearLayout layout){
        FrameLayout item = new FrameLayout(layout.getContext());
        item.setId(ID_NET_LEVEL);
        // The whole row, not just the icon, is clickable under ID_NET_LEVEL.
        item.setOnClickListener(this);

        TextView tv = new TextView(item.getContext());
        setText(tv, "网络质量");
        item.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));

        ImageView im = new ImageView(item.getContext());
        // Only two icons are used: a result of 0 selects network_0, and any other value selects
        // network_4.
        int level = AppUtil.isNetworkAvailable(main);
        im.setImageResource(level == 0 ? R.drawable.network_0 : R.drawable.network_4);
        item.addView(im, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        LinearLayout.LayoutParams pro = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(item, pro);
    }

    private void addMeetingItem(LinearLayout layout, String tag, String val, int viewId){
        RelativeLayout item = new RelativeLayout(layout.getContext());

        TextView tv = new TextView(item.getContext());
        setText(tv, tag);
        // The label needs an id so the value can be placed BELOW it in the RelativeLayout; its
        // hash code serves as that id.
        tv.setId(tv.hashCode());
        item.addView(tv);

        TextView valueView = new TextView(item.getContext());
        valueView.setTextColor(main.getResources().getColor(R.color.page_cell_value_light));
        valueView.setText(val);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = main.getResDimensionPixelSize(com.chad.library.R.dimen.dp_4);
        params.addRule(RelativeLayout.BELOW, tv.getId());
        item.addView(valueView, params);

        PressImageView im = new PressImageView(item.getContext());
        // The caller's id is how onClick tells which stored value to copy.
        im.setId(viewId);
        im.setImageResource(R.drawable.copy);
        im.setOnClickListener(this);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        item.addView(im, params);

        LinearLayout.LayoutParams pro = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(item, pro);
    }

    /**
     * Divider height comes from a dimen resource, with 10dp of space above and below.
     */
    private void addDivider(LinearLayout layout){
        View divider = new View(layout.getContext());
        divider.setBackgroundColor(main.getResources().getColor(R.color.page_content_divider));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.page_content_divider_height));
        int margin = main.getResDimensionPixelSize(com.chad.library.R.dimen.dp_10);
        params.topMargin = margin;
        params.bottomMargin = margin;
        layout.addView(divider, params);
    }
    /**
     * Shared title style, used for the heading and the row labels: 16sp text in the page cell
     * title colour.
     */
    private void setText(TextView tv, String val){
        tv.setText(val);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(main.getResources().getColor(R.color.page_cell_title));
    }

    /**
     * Sends a "layout" task with remove -1; both the back key and a backdrop tap end here.
     */
    private void close(){
        JsonModal json = new JsonModal(false);
        json.put("type", "$t");
        json.put("remove", -1);
        AjwxUtil.runAjwxTask(main, "layout", json, null);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only back is consumed; other keys return false and keep their default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            close();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The root has no id set, so it is matched by type before the id switch.
        if(v instanceof FixCoreView) {
            close();
            return;
        }

        switch (v.getId()){
            case ID_MEETING_NUMBER_COPY:
                AssistUtil.clipboard(main, meetingNum);
                CommonUtil.toast("复制成功");
                break;
            case ID_MEETING_CODE_COPY:
                AssistUtil.clipboard(main, meetingPwd);
                CommonUtil.toast("复制成功");
                break;
            case ID_NET_LEVEL:
                // A tap on the network row does nothing unless RtcUtil.isTalkingAtThird() is true.
                // In that case it asks the layout task for AuxiTalkStatisticsView by its simple
                // class name.
                if(RtcUtil.isTalkingAtThird()){
                    JsonModal json = new JsonModal(false);
                    json.put("type", "$t");
                    json.put("key", AuxiTalkStatisticsView.class.getSimpleName());
                    AjwxUtil.runAjwxTask(main, "layout", json, null);
                }
                break;
        }
    }
}
