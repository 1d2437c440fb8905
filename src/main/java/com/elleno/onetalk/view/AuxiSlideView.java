/*
 * Draws a row of round page-indicator dots sized from the view height and highlights the one at
 * index select. onLoad builds the row inside an AuxiLayout. onMessage with target "count" grows or
 * shrinks the row, and any other target moves the highlight to the given index. The highlighted
 * dot uses selectColor at full opacity; the others use normalColor at the alpha fraction.
 */
package com.elleno.onetalk.view;

import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.BoxBlankView;
import com.elleno.view.CascadeCanvas;

public class AuxiSlideView implements AuxiPort, AuxiPost {
    private CoreModal core;
    private int select;
    private int selectColor;
    private int normalColor;
    private float alpha;
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = new CoreModal(handle);
        CoreActivity main = core.getMain();
        AuxiLayout layout = new AuxiLayout(main);
        layout.setAgency(this);
        int total = data.optInt("count");
        select = data.optInt("select");
        // These defaults apply when the keys are missing.
        selectColor = data.optInt("selectColor", 0xff1c82d3);
        normalColor = data.optInt("normalColor", 0xff000000);
        alpha = data.optFloat("alpha", 0.5f);
        // With a count of zero or less, no row is added, and onMessage later returns because child
        // 0 is null.
        if (total > 0) {
            LinearLayout ret = new LinearLayout(main);
            for (int i = 0; i < total; i++) {
                BoxBlankView view = new BoxBlankView(main);
                CascadeCanvas canvas = new CascadeCanvas();
                canvas.setType(2);
                int color = i == select ? selectColor : normalColor;
                canvas.setColor(color);
                // Each dot is a height-by-height square.
                canvas.setArea(new RectF(0, 0, height, height));
                view.setCascadeCanvas(canvas);
                if (i != select) view.setAlpha(alpha);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);
                // The gap equals the dot size. With height 10 and 3 dots, the row is 30 wide in
                // dots plus 20 in margins, 50 in all.
                if (i > 0) lp.leftMargin = height;
                ret.addView(view, lp);
            }
            layout.addView(ret, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        return layout;
    }
    @Override
    public void onMessage(View thiz, String data, String target) {
        if (data == null) return;
        // data must be integer text; anything else makes parseInt throw NumberFormatException.
        int val = Integer.parseInt(data);
        ViewGroup group = (ViewGroup)thiz;
        LinearLayout ret = (LinearLayout)group.getChildAt(0);
        if (ret == null) return;
        if ("count".equals(target)) {
            if (val == ret.getChildCount()) return;
            // Shrinking removes trailing dots. If the highlighted dot was removed, the new last
            // dot takes the highlight: with 5 dots, select 4 and a count of 3, two dots go and
            // select becomes 2.
            if (val < ret.getChildCount()) {
                ret.removeViews(val, ret.getChildCount() - val);
                if (select >= val) {
                    // A count of 0 sets select to 0; getChildAt then returns null and the method
                    // returns.
                    select = val > 0 ? val - 1 : 0;
                    BoxBlankView box = (BoxBlankView)ret.getChildAt(select);
                    if (box == null) return;
                    CascadeCanvas canvas = box.getCascadeCanvas();
                    canvas.setColor(selectColor);
                    // The paint color is changed and the dot redrawn only when the canvas already
                    // has a paint.
                    if (canvas.getPaint() != null) {
                        canvas.getPaint().setColor(canvas.getColor());
                        box.invalidate();
                    }
                    box.setAlpha(1f);
                }
                return;
            }
            CoreActivity main = core.getMain();
            // New dots are sized from the row's current height and each gets a leading margin of
            // that size.
            int width = ret.getHeight(), height = ret.getHeight();
            for (int i = ret.getChildCount(); i < val; i++) {
                BoxBlankView view = new BoxBlankView(main);
                CascadeCanvas canvas = new CascadeCanvas();
                canvas.setType(2);
                int color = i == select ? selectColor : normalColor;
                canvas.setColor(color);
                canvas.setArea(new RectF(0, 0, width, height));
                view.setCascadeCanvas(canvas);
                if (i != select) view.setAlpha(alpha);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                lp.leftMargin = width;
                ret.addView(view, lp);
            }
            return;
        }
        // Any other target selects a dot. Indexes out of range or already selected are ignored,
        // and a negative index returns at the null check. The new dot is highlighted before the
        // old one is dimmed, then select is updated.
        if (val >= ret.getChildCount() || val == select) return;
        BoxBlankView box = (BoxBlankView)ret.getChildAt(val);
        if (box == null) return;
        CascadeCanvas canvas = box.getCascadeCanvas();
        canvas.setColor(selectColor);
        if (canvas.getPaint() != null) {
            canvas.getPaint().setColor(canvas.getColor());
            box.invalidate();
        }
        box.setAlpha(1f);
        box = (BoxBlankView)ret.getChildAt(select);
        if (box == null) return;
        canvas = box.getCascadeCanvas();
        canvas.setColor(normalColor);
        if (canvas.getPaint() != null) {
            canvas.getPaint().setColor(canvas.getColor());
            box.invalidate();
        }
        box.setAlpha(alpha);
        select = val;
    }
}
