/*
 * Lets the user pick chat members from a shared table found under the `entry` key. `initView`
 * turns each table row into an adapter item of uid, name, avatar bitmap, selected flag and bot
 * flag. In single mode, tapping a row posts that member's uid and name back under `entry` and
 * finishes. In multi mode, taps toggle the check marks, and the talk button, or an "onClickHead"
 * message, posts an array of every checked member. In talk mode, a meeting button posts an empty
 * array instead. All results leave through `main.setFreePost` keyed by `entry`.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.RoundColorSpan;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AuxiChatMemberSelectPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener, View.OnClickListener {
    private FixCoreView core;
    private CoreActivity main;
    /**
     * Key used both to fetch the shared member table and to post the result back.
     */
    private String entry;
    private boolean multi;
    private boolean isTalk;
    /**
     * Uids of the checked rows; only its size is read, to enable the talk button.
     */
    private HashSet<Object> mSelected;
    private View mTalkView;

    /**
     * Assigned only in multi mode. `onMessage` reads the checked rows from it.
     */
    private BaseQuickAdapter<Object[], BaseViewHolder> adapter;

    @Override
    public View onLoad(Object agency, int width, int height, JsonModal param) {
        AuxiModal modal = new AuxiModal(agency);
        main = modal.getMain();

        entry = param.optString("entry");
        multi = param.optBoolean("multi");
        isTalk = param.optBoolean("isTalk");
        mSelected = new HashSet<>();

        core = new FixCoreView(main);
        View view = modal.getScaledLayout(R.layout.auxi_chat_member_select_page);
        core.addView(view);

        core.setAgency(this);
        core.setQuickGestureMode(1);
        initView();
        return core;
    }

    private void initView() {
        // Each row is read as [uid, [name, bitmap, optional bot flag]].
        Object[][] data = (Object[][]) main.getShared(entry, true);
        List<Object[]> list = new ArrayList<>();
        for (Object[] row : data) {
            Object[] inner = (Object[]) row[1];
            // Item layout: [uid, name, avatar, checked, bot]. For example, row {"u1", {"Ann",
            // null}} becomes {"u1", "Ann", null, false, false}.
            list.add(new Object[]{row[0], inner[0], inner[1], false, inner.length > 2 ? inner[2] : false});
        }

        if (isTalk) {
            View meeting = core.findViewById(R.id.meeting);
            meeting.setOnClickListener(this);
            meeting.setVisibility(View.VISIBLE);

            mTalkView = core.findViewById(R.id.talk);
            mTalkView.setOnClickListener(this);
            mTalkView.setVisibility(View.VISIBLE);
            // Talk starts disabled and is enabled by `onItemClick` once a member is checked.
            mTalkView.setEnabled(false);

            ViewGroup viewGroup = (ViewGroup) mTalkView;
            if (viewGroup.getChildCount() > 0) {
                // The first child of the talk view is cast to an `ImageView` and tinted white.
                ImageView yyImgView = (ImageView) viewGroup.getChildAt(0);
                if (yyImgView != null) {
                    yyImgView.setColorFilter(Color.WHITE);
                }
            }
        }

        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_list);
        rvList.addItemDecoration(new ItemDividerDecoration(main, 1));

        // The multi-select layout carries the `iv_check_box` image set in `convert`.
        int rid = multi ? R.layout.item_chat_members_select : R.layout.item_chat_member_select;
        BaseQuickAdapter<Object[], BaseViewHolder> adapter = new BaseQuickAdapter<Object[], BaseViewHolder>(rid, list) {
            @Override
            protected void convert(BaseViewHolder helper, Object[] item) {
                // Padding is read before the background is replaced and reapplied after it, with
                // the right side copied from the left and the bottom copied from the top.
                int paddingLeft = helper.itemView.getPaddingLeft();
                int paddingTop = helper.itemView.getPaddingTop();
                AppUtil.setBackgroundDrawable(helper.itemView, new ButtonColor(Color.WHITE));
                helper.itemView.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
                if ((Bitmap) item[2] == null) {
                    helper.setImageResource(R.id.iv_avatar, R.drawable.default_avatar_40dp);
                } else {
                    helper.setImageBitmap(R.id.iv_avatar, (Bitmap) item[2]);
                }
                // Bot rows get their name wrapped by `RoundColorSpan.wrapBot`; other names are
                // cast to `String`.
                CharSequence nickname = Boolean.TRUE.equals(item[4]) ? RoundColorSpan.wrapBot((CharSequence) item[1]) : (String) item[1];
                helper.setText(R.id.tv_name, nickname);
                if (multi) {
                    int resId = Boolean.TRUE.equals(item[3]) ? R.drawable.check_on : R.drawable.check_off;
                    helper.setImageResource(R.id.iv_check_box, resId);
                }
            }
        };
        adapter.setOnItemClickListener(this);
        rvList.setAdapter(adapter);
        if (multi) {
            this.adapter = adapter;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter mAdapter, View view, int position) {
        Object[] item = (Object[]) mAdapter.getItem(position);
        if (item == null) return;
        if (multi) {
            // Toggles by uid, so the set and the row's flag at index 3 flip together on every tap.
            if (mSelected.contains(item[0])) {
                mSelected.remove(item[0]);
            } else {
                mSelected.add(item[0]);
            }
            if (isTalk) {
                mTalkView.setEnabled(mSelected.size() > 0);
                // Filled blue when enabled, pale blue when disabled.
                mTalkView.setBackgroundColor(Color.parseColor(mTalkView.isEnabled() ? "#0090f0" : "#8cbce4"));
            }
            // Flips the check flag; `notifyItemChanged` re-runs `convert` so the check icon
            // redraws.
            item[3] = !Boolean.TRUE.equals(item[3]);
            mAdapter.notifyItemChanged(position);
        } else {
            JsonModal data = new JsonModal(false);
            data.put("uid", item[0]);
            data.put("name", item[1]);

            // Single mode posts one serialized object holding uid and name, then closes the
            // activity.
            main.setFreePost(true, data.toGeneric().toString(), entry);
            main.finish();
        }
    }

    @Override
    public void onMessage(View view, String data, String entry) {
        if ("onClickHead".equals(entry)) {
            List<Object[]> list = adapter.getData();
            int count = list.size();
            // `JsonModal(true)` builds an array. Each `push(false)` opens an object element for
            // one checked row, and `pop` closes it, so rows are added in list order.
            JsonModal modal = new JsonModal(true);
            for (int i = 0; i < count; i++) {
                Object[] arr = list.get(i);
                if (Boolean.TRUE.equals(arr[3])) {
                    modal.push(false);
                    modal.put("uid", arr[0]);
                    modal.put("name", arr[1]);
                    modal.pop();
                }
            }
            // With nothing checked, nothing is posted, but the page still finishes.
            if (modal.length() > 0) {
                main.setFreePost(true, modal.toString(), this.entry);
            }
            main.finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.meeting:
                // An empty array marks the meeting choice.
                main.setFreePost(true, "[]", entry);
                main.finish();
                break;
            case R.id.talk:
                // Shares the "onClickHead" path, so talk and head clicks post the same result.
                onMessage(view, null, "onClickHead");
                break;
        }
    }
}
