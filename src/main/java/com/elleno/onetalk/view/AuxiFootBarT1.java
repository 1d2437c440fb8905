/*
 * Runs a footer bar whose buttons call a script function in the hosting web view; the function is
 * named by "entry" and receives each button's tag as its ~type code. A "管理" button is added to the
 * title bar only when the shared flag "perm_news" is true. If that flag is not cached yet, a
 * background task made of onSyncStart and onSyncEnd asks the server and caches the answer.
 * Messages from the page swap the favor icon or show comment text. The "delete" and "class"
 * messages start background PUT requests whose results are shown as toasts.
 */
package com.elleno.onetalk.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressTextView;
import com.elleno.view.WebCoreView;

/**
 * 底栏 1
 * 参数:
 *  entry: JS处理函数 (参数 ~type)
 * 消息:
 *   favor: 1 为已赞
 *    class: 分类文本
 *    comment: 回复文本
 *    delete:
 * ~type:
 *   1: 点赞 / 取消赞
 *   2: 下架
 *   3: 分类
 *   4: 编辑
 *   Z0: 回复
 */
public class AuxiFootBarT1 implements AuxiPort, AuxiPost, View.OnClickListener, View.OnLongClickListener {
    private AuxiModal modal;
    private String entry;

    @SuppressLint("RtlHardcoded")
    @Override
    public View onLoad(Object host, int kind, int ui, JsonModal attr) {
        modal = new AuxiModal(host);
        entry = attr.optString("entry");

        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.foot_bar_t1);
        view.setAgency(this);

        // When the permission is not cached yet, this call schedules the server check, and
        // onSyncEnd may add the manage button later.
        if (canOperate(true)) { showOperation(view); }
        // Every sibling of the first button gets the click listener, so each child's tag becomes
        // the script argument; an untagged child would produce entry(null).
        ViewGroup layout = (ViewGroup) view.findViewById(R.id.foot_bar_t1_btn1).getParent();
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View btn = layout.getChildAt(i);
            btn.setOnClickListener(this);
        }
        // Long presses on the second button and its label both call entry(4).
        view.findViewById(R.id.foot_bar_t1_btn2).setOnLongClickListener(this);
        view.findViewById(R.id.foot_bar_t1_btn2_t).setOnLongClickListener(this);
        return view;
    }

    /**
     * Compares by identity with Boolean.TRUE, which is the object onSyncStart stores. sync=false
     * lets onSyncStart re-read the flag without scheduling another check.
     */
    private boolean canOperate(boolean sync) {
        Object shared = modal.getMain().getShared("perm_news", false);
        if (shared != null) {
            return shared == Boolean.TRUE;
        }else{
            if (sync) {
                TaskDispatcher.push(new TaskSafeRef(this,
                        "onSyncStart", "onSyncEnd"));
            }
        }
        return false;
    }

    /**
     * Adds a right-aligned, transparent text button to the first child of the activity's base
     * layout, sized by the title dimensions. Its tag "0" makes a click call entry(0).
     */
    private void showOperation(ViewGroup base) {
        CoreActivity main = modal.getMain();
        ViewGroup layout = (ViewGroup) main.getBaseLayout().getChildAt(0);
        PressTextView manage = new PressTextView(main);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                main.getResources().getDimensionPixelSize(R.dimen.title_item_width),
                main.getResources().getDimensionPixelSize(R.dimen.title_height),
                Gravity.RIGHT);
        manage.setGravity(Gravity.CENTER);
        manage.setBackgroundColor(Color.TRANSPARENT);
        manage.setTextColor(main.getResColor(R.color.title_text_select));
        manage.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                main.getResources().getDimension(R.dimen.title_edit_size));
        manage.setText("管理");
        manage.setTag("0");
        manage.setOnClickListener(this);
        layout.addView(manage, lp);
    }

    public boolean onSyncStart() {
        CoreActivity main = modal.getMain();
        // Result code 0 caches TRUE and 1 caches FALSE. Any other code leaves the flag uncached,
        // so the next load asks the server again.
        int rc = main.getMainHttp().reqCode("perm", new Object[]{"news"}, null, NetClient.AUXI_TEXT);
        if (rc == 0) {
            main.setShared("perm_news", Boolean.TRUE);
        }else if (rc == 1) {
            main.setShared("perm_news", Boolean.FALSE);
        }
        return canOperate(false);
    }

    public void onSyncEnd() {
        showOperation(modal.getBase());
    }

    public Object onDeleteStart(String cidNid) {
        // Turns a tab-separated id into a query path, for example "12\tnews" becomes
        // "12?doctype=news".
        String entry = cidNid.trim().replace("\t", "?doctype=");
        Boolean okDelete = false;
        JsonModal value = new JsonModal(okDelete);
        value.put("status", 0);
        int rc = modal.getMain().getMainHttp()
                .reqCode("notice.entry", new Object[]{entry}, new NetReqBody(
                        "PUT", value), 2);
        // While the activity is finishing, the bare Boolean false is returned instead of the
        // one-element array that otherwise carries the result for onDeleteEnd.
        if (modal.getMain().isFinishing()) {
            return okDelete;
        }
        // Only result code 0 counts as success.
        okDelete = 0 == rc;
        return new Object[]{okDelete};
    }

    public void onDeleteEnd(boolean ok) {
        String text = ok ? "下架已提交！" : "下架无法提交！";
        modal.getCore().corePort.toast(text, Toast.LENGTH_SHORT, 0, 0, 0);
    }

    public Object onClassStart(String cidNid, String chs) {
        String entry = cidNid.trim().replace("\t", "?doctype=");
        Boolean okClass = false;
        JsonModal value = new JsonModal(okClass);
        if (chs.length() > 0) {
            // A comma list becomes the array sent as ch_news, for example "a,b" gives ["a","b"].
            String[] dat = chs.split(",");
            value.put("ch_news", dat);
        }else{
            value.push("ch_news", true);
            value.pop();
        }
        int rc = modal.getMain().getMainHttp()
                .reqCode("notice.entry", new Object[]{entry}, new NetReqBody(
                        "PUT", value), 2);
        if (modal.getMain().isFinishing()) {
            return okClass;
        }
        okClass = 0 == rc;
        return new Object[]{okClass};
    }

    public void onClassEnd(boolean ok) {
        String text = ok ? "分类已提交！" : "分类无法提交！";
        modal.getCore().corePort.toast(text, Toast.LENGTH_SHORT, 0, 0, 0);
    }

    @Override
    public void onClick(View view) {
        WebCoreView core = modal.getCore();
        if ((core != null) && (entry != null)) {
            // For entry "onBar" and tag "Z0", this evaluates "onBar(Z0)"; the tag is inserted
            // unquoted as script source.
            String func = String.format("%s(%s)", entry, view.getTag());
            core.evalJavascript(func);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        WebCoreView core = modal.getCore();
        if ((core != null) && (entry != null)) {
            // The format has no second placeholder, so the tag is not used and the call is always
            // entry(4).
            String func = String.format("%s(4)", entry, v.getTag());
            core.evalJavascript(func);
        }
        // Returning true consumes the long press, so no click fires after it.
        return true;
    }

    @Override
    public void onMessage(View agent, String value, String type) {
        if ("favor".equals(type)) {
            ImageView icon = agent.findViewById(R.id.foot_bar_t1_btn1_t);
            icon.setImageResource("1".equals(value) ? R.drawable.foot_favor_s : R.drawable.foot_favor_n);
        } else if ("delete".equals(type)) {
            TaskDispatcher.push(new TaskSafeRef(this,
                    "onDeleteStart", new Class[]{String.class}, new Object[]{value},
                    "onDeleteEnd", new Class[]{boolean.class}));
        } else if ("class".equals(type)) {
            String chs = "";
            // The value holds the id, then a newline, then the categories. For example
            // "12\tnews\na,b" splits into the id "12\tnews" and the categories "a,b". Without a
            // newline the categories stay empty.
            int i = value.indexOf('\n');
            if (i != -1) {
                chs = value.substring(i+1);
                value = value.substring(0, i);
            }
            TaskDispatcher.push(new TaskSafeRef(this,
                    "onClassStart", new Class[]{String.class, String.class}, new Object[]{value, chs},
                    "onClassEnd", new Class[]{boolean.class}));
        } else if ("comment".equals(type)) {
            TextView comment = agent.findViewById(R.id.foot_bar_t1_text);
            comment.setText(value);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) comment.getLayoutParams();
            /* 移除左侧约束并改为自适应宽度 */
            lp.addRule(RelativeLayout.LEFT_OF, 0);
            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            comment.setLayoutParams(lp);
        } else {
            /* 重置点赞按钮 */
            ImageView icon = agent.findViewById(R.id.foot_bar_t1_btn1_t);
            icon.setImageResource(R.drawable.foot_favor_n);
        }
    }

}
