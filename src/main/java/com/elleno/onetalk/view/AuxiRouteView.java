/*
 * Shows a breadcrumb of route titles and turns taps on it into navigation. onLoad fills a
 * horizontal list from the paths array and greys out the highlighted step. onClick either
 * evaluates the entry script with the tapped step's number or finishes a count of activities
 * worked out from that step. onShow scrolls the highlighted step into view. onMessage forwards
 * targeted messages to the parent activity and handles the active, close and title-change
 * commands.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;
import com.elleno.view.WebCoreView;

public class AuxiRouteView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener {

    private WebCoreView core;
    private String entry;
    private String select;//终点
    /**
     * Position of the highlighted step in the list, or -1 when there is none.
     */
    private int    index; //终点
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.core = (handle instanceof WebCoreView) ? (WebCoreView)handle : null;
        if (this.core == null) return null;
        // The code reaches the fixed title frame as child 0 and the horizontal scroller as child 1
        // of this layout, by position.
        AuxiLayout root = (AuxiLayout) core.getScaledLayout(R.layout.auxi_route_view);
        root.setAgency(this);
        this.entry = data.optString("entry");
        this.select = data.optString("select");//终点
        this.index = data.optInt("index", -1);//终点

        if (data.asModal("paths") != null) {
            HorizontalScrollView scroll = (HorizontalScrollView) root.getChildAt(1);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout linear = (LinearLayout) scroll.getChildAt(0);
            this.renderList(data, linear);//不清除旧列表
            // Reading paths switched data into that list, so the pop must come after renderList
            // and before any other key is read.
            data.pop();//移除paths项
        }
        //固定标题项可点击：跳回第一层路由
        FrameLayout frame = (FrameLayout) root.getChildAt(0);
        frame.setOnClickListener(this);
        return root;
    }

    private void renderList(JsonModal data, LinearLayout linear) {
        // Each step gets a 1-based tag, so the first title is tagged 1; onClick uses the tag as
        // the script argument or to count finishes.
        for (int idx = 0; idx < data.length(); idx++) {
            core.getScaledLayout(R.layout.item_route, linear);
            FrameLayout frame = (FrameLayout) linear.getChildAt(linear.getChildCount() - 1);
            frame.setTag(idx + 1);
            frame.setOnClickListener(this);//回到特定路由
            TextView txtTitle = (TextView) frame.getChildAt(1);
            txtTitle.setText(data.optString(idx));
        }
        // With an entry script and no index given, select is searched from the end, so the last
        // step with that title wins; if nothing matches, nothing is highlighted. Without a script,
        // the last step is always highlighted.
        if (this.entry != null) {
            if (this.index == -1 && this.select != null) {
                for (int idx = data.length() - 1; idx >= 0; idx--) {
                    String title = data.optString(idx);
                    if (select.equals(title)) {
                        index = idx;//路由项: 0,1,2,...
                        break;
                    }
                }
            }
            if (index == -1) return;
        } else {
            index = linear.getChildCount() - 1;
            if (index == -1) return;
        }
        FrameLayout frame = (FrameLayout) linear.getChildAt(index);
        TextView txtTitle = (TextView) frame.getChildAt(1);
        txtTitle.setTextColor(0xFF999999);
        frame.setOnClickListener(null);//仅仅使用LinearScaled的点击效果
    }

    @Override
    public void onClick(View view) {
        if (this.entry != null) {
            // For example, entry go and a tap on the second step evaluate go(2); a view with no
            // tag formats as go(null).
            String script = String.format("%s(%s)", entry, view.getTag());
            core.evalJavascript(script);
            return;
        }
        // Without a script, tapping the step tagged t in a list of n steps finishes n - t
        // activities, starting from this one and following parent links. Tapping the fixed title
        // finishes n. With 4 steps, tapping step 3 finishes one activity.
        Integer isEnd = (Integer) view.getTag();
        int total;
        if (isEnd != null) {//末尾的可以点击的项
            LinearLayout linear = (LinearLayout) view.getParent();
            total = linear.getChildCount() - isEnd;
        } else {//被固定的项永远保留
            FrameLayout frame = (FrameLayout) view.getParent();
            HorizontalScrollView scroll = (HorizontalScrollView) frame.getChildAt(1);
            LinearLayout linear = (LinearLayout) scroll.getChildAt(0);
            total = linear.getChildCount();
        }
        CoreActivity main = this.core.main;
        for (int idx = 0; idx < total; idx++) {
            main.finish();
            main = main.parent;
        }
    }

    //将高亮项滚动到可见区域
    @Override
    public void onShow(View view) {
        // Index 0 or -1 needs no scrolling. Otherwise the highlighted step's right edge, or the
        // whole list width, is aligned with the scroller's right side: a width of 300 and an edge
        // of 500 scroll to x 200.
        if (index <= 0) return;
        FrameLayout frame = (FrameLayout) view;
        HorizontalScrollView scroll = (HorizontalScrollView) frame.getChildAt(1);
        LinearLayout linear = (LinearLayout) scroll.getChildAt(0);
        int visible = scroll.getWidth();
        int length;
        if (this.entry == null || index == (linear.getChildCount() - 1)){
            length = linear.getWidth();
        } else {
            length = linear.getChildAt(index).getRight();
        }
        if (length > visible) {
            scroll.scrollTo(length - visible, 0);
        }
    }

    private void closeChildren() {
        CoreActivity main = this.core.main;
        // Starts from getActivity(-1) and finishes each parent in turn until it reaches this
        // view's own activity, which is kept, or the chain ends.
        for (CoreActivity self = CoreActivity.getActivity(-1); self != null && self != main; self = self.parent) {
            self.finish();
        }
    }

    //带target的消息转发给父级页面
    @Override
    public void onMessage(View view, String data, String target) {
        if (target != null) {
            CoreActivity main = core.main;
            if (main.parent != null) {
                main.parent.getBaseLayout().post(data, target);
            }
            return;
        }
        if ("active".equals(data)) {//强制跳回到自身
            this.closeChildren();
        } else
        if ("close".equals(data)) {//强制跳回到父级
            this.closeChildren();
            core.main.finish();
        } else
        if (data != null && data.startsWith("text\t")) {//修改高亮项的标题
            // Without a highlighted step there is nothing to rename. Otherwise the text after the
            // tab character becomes its title, so "text\tInbox" sets Inbox.
            if (index == -1) return;
            FrameLayout frame = (FrameLayout) view;
            HorizontalScrollView scroll = (HorizontalScrollView) frame.getChildAt(1);
            LinearLayout linear = (LinearLayout) scroll.getChildAt(0);
            frame = (FrameLayout) linear.getChildAt(index);
            TextView txtTitle = (TextView) frame.getChildAt(1);
            txtTitle.setText(data.substring(5));
        }
    }

}
