/*
 * Builds a settings sub-page as a vertical RecyclerView list of SettingInfo rows, placed inside a
 * FixCoreView, and lets subclasses change a row's trailing element by its identity. init must run
 * first: it creates modal, main and core, then initView builds the list and adapter, then initData
 * collects rows through the onInitData hook and hands them to the adapter. updateInfo posts its
 * change through TaskDispatcher and finds the row with getPosition. open starts another page in
 * FullRotateActivity with a title bar description, and the click callbacks are empty defaults for
 * subclasses to override.
 */
package com.elleno.onetalk.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.FullRotateActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.setting.SettingAdapter;
import com.elleno.onetalk.fix.setting.SettingInfo;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.List;

/* 共用设置子页面功能的基类 */
public class PlusBaseSettingPresenter implements AuxiPost, BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemLongClickListener {
    protected CoreActivity main;
    protected CoreModal modal;
    protected FixCoreView core;

    protected List<SettingInfo> mInfoList;

    protected SettingAdapter mAdapter;
    protected RecyclerView mRecyclerView;

    /**
     * The order matters: initView needs core's context and main's screen width, and initData needs
     * mAdapter, which initView creates.
     */
    protected void init(Object arg) {
        modal = new CoreModal(arg);
        main = modal.getMain();
        core = new FixCoreView(main);
        core.setAgency(this);

        initView();
        initData();
    }
    protected void initView() {
        mRecyclerView = new RecyclerView(core.getContext());
        // A change duration of zero makes the notifyItemChanged calls from updateInfo redraw the
        // row without the change animation.
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        // Each side gets 20% of the screen width as padding, e.g. a 1920 px width gives 384 px per
        // side and leaves 1152 px for the rows.
        int interval = (int) (main.getScreenWidth() * 0.20);
        mRecyclerView.setPadding(interval, 0, interval, 0);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new SettingAdapter();
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemChildClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mRecyclerView.setAdapter(mAdapter);

        FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fl1.gravity = Gravity.CENTER_HORIZONTAL;
        fl1.topMargin = modal.getScaledSize(28);
        fl1.bottomMargin = main.getResDimensionPixelSize(R.dimen.plus_bar_height);
        core.addView(mRecyclerView, fl1);
    }
    /**
     * Subclasses add rows to the fresh list in onInitData; updateInfo later reads mInfoList by
     * adapter position, so the two are expected to hold the same rows in the same order.
     */
    protected void initData() {
        mInfoList = new ArrayList<>();
        onInitData();
        mAdapter.setNewData(mInfoList);
    }
    protected void onInitData() {
    }

    /**
     * The result is an array holding an optional text entry (type 1), present only when valText is
     * non-empty, followed by an arrow entry (type 2) that is always added, e.g. "On" gives a text
     * entry then the arrow, while null or "" gives only the arrow.
     */
    protected JsonModal elementData(String valText) {
        JsonModal obj = new JsonModal(true);
        if (!TextUtils.isEmpty(valText)) {
            obj.push(false);
            obj.put("type", 1);
            obj.put("text", valText);
            obj.pop();
        }
        obj.push(false);
        obj.put("type", 2);
        obj.put("resId", R.drawable.arrow_right);
        obj.pop();
        return obj;
    }

    protected void updateInfo(String identity, String valText) {
        updateInfo(identity, valText, true);
    }
    /**
     * The lookup and rewrite run later on TaskDispatcher, not at call time. The element is rebuilt
     * like elementData's, except that the arrow entry is added only when isHint is true.
     */
    protected void updateInfo(final String identity, final String valText, final boolean isHint) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                int position = getPosition(identity);
                SettingInfo menu = mInfoList.get(position);

                JsonModal obj = new JsonModal(true);
                if (!TextUtils.isEmpty(valText)) {
                    obj.push(false);
                    obj.put("type", 1);
                    obj.put("text", valText);
                    obj.pop();
                }
                if (isHint) {
                    obj.push(false);
                    obj.put("type", 2);
                    obj.put("resId", R.drawable.arrow_right);
                    obj.pop();
                }

                menu.setElement(obj);
                mAdapter.notifyItemChanged(position);
            }
        });
    }
    /**
     * Scans from the last row down to index 1 and stops at the first identity match, e.g. with 3
     * rows and the match at index 1 it checks 2 and then returns 1. Index 0 is never compared but
     * is returned when nothing matches, and an empty adapter gives -1.
     */
    protected int getPosition(String identity) {
        int position = mAdapter.getItemCount() - 1;
        while (position > 0) {
            SettingInfo menu = mAdapter.getItem(position);
            if (TextUtils.equals(menu.getIdentity(), identity))
                break;
            position -= 1;
        }
        return position;
    }

    protected void open(String packageName, String title) {
        open(packageName, title, null);
    }
    /**
     * The custom object describes the title bar shown on the opened page: its key, the title text
     * and a height of 64. action is null when the two-argument overload is used.
     */
    protected void open(String packageName, String title, JsonModal action) {
        JsonModal custom = new JsonModal(false);
        custom.put("key", "tv.AuxiTitleBar");
        custom.put("text", title);
        custom.put("height", 64);
        PlusUtil.open(main, packageName, FullRotateActivity.class, custom, action);
    }

    @Override
    public void onMessage(View source, String action, String keypos) {
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
    }

    /**
     * Returning false reports the long press as not handled.
     */
    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        return false;
    }
}
