/*
 * Shows the read receipts for one chat message. `onLoad` fetches the chat adapter and the message
 * info from shared storage. `loadList` splits uids into read and unread lists, and `initView`
 * shows the message header, two tabs with counts, and the members of whichever list `isRead`
 * selects. Tab clicks swap the list, and an "update_item" message recomputes the lists, counts and
 * rows. When shown inside a `ChatActivity`, the page asks its parent to post "notify_update" for
 * this message's cid, and `destroy` posts it again with a null cid.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ChatActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ChatDateTime;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.RoundColorSpan;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.TeamUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.BoxTextView;
import com.elleno.view.ButtonColor;
import com.elleno.view.CascadeStyle;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

/* 消息回执界面 */
public class AuxiChatReceiptPage implements AuxiPort, AuxiPost, OnShowEvent,
        CoreFree, View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    private FixCoreView core;
    private BaseQuickAdapter<Object[], BaseViewHolder> adapter;

    /**
     * `true` while the read tab is selected; `onClick` and `getShowData` both key off it.
     */
    private boolean isRead = true;
    /**
     * Uids that have read the message, bot members included.
     */
    private ArrayList<String> reList;
    /**
     * Uids the message was meant for that have not yet been found among the readers.
     */
    private ArrayList<String> unList;
    /**
     * Underline thickness in pixels for the selected tab, computed in `initView`.
     */
    private int borderBottom;

    private ChatInfo mChatInfo;
    private ChatAdapter mChatAdapter;
    /**
     * The chat activity notified in `onShow`; `destroy` uses it to post the reset.
     */
    private CoreActivity mParent;

    @Override
    public View onLoad(Object agency, int width, int height, JsonModal param) {
        AuxiModal modal = new AuxiModal(agency);
        CoreActivity main = modal.getMain();

        // Without either shared value no page is built and `null` is returned.
        mChatAdapter = (ChatAdapter) main.getShared("chat_adapter", true);
        if (mChatAdapter == null) return null;
        mChatInfo = (ChatInfo) main.getShared("chat_info", true);
        if (mChatInfo == null) return null;

        core = new FixCoreView(main);
        core.setAgency(this);
        View view = modal.getScaledLayout(R.layout.auxi_chat_receipt_page);
        core.addView(view);

        core.setQuickGestureMode(1);
        core.parent = modal.getParent();

        initView();
        return core;
    }

    private void initView() {
        loadList();
        TextView tvNickname = (TextView) core.findViewById(R.id.tv_nickname);
        TextView tvTime = (TextView) core.findViewById(R.id.tv_time);
        TextView tvContent = (TextView) core.findViewById(R.id.tv_content);
        LinearLayout llStatus = (LinearLayout) core.findViewById(R.id.ll_status);
        BoxTextView readTab = (BoxTextView) llStatus.getChildAt(0);
        BoxTextView unreadTab = (BoxTextView) llStatus.getChildAt(1);
        // If the message has an origin, the sender's name comes from the adapter's member cache,
        // filled from `TeamUtil.getUserInfo` when missing, and is wrapped with the team name for
        // `from_uid`. Otherwise the current user's own name is shown.
        if (mChatInfo.getOrigin() != null) {
            Object[] origin = mChatAdapter.optMember(mChatInfo.getOrigin());
            if (origin == null) {
                origin = mChatAdapter.addMember(mChatInfo.getOrigin(), TeamUtil.getUserInfo(mChatInfo.getOrigin()));
            }
            String team_name = TeamUtil.getTeamName(mChatInfo.getFrom_uid());
            CharSequence name = TeamUtil.wrapTeamName((String) origin[0], team_name);
            tvNickname.setText(name);
        } else {
            String uid = ((CoreInfo) core.main.getSetting()).getUid();
            String name = (String) mChatAdapter.getMember(uid)[0];
            tvNickname.setText(name);
        }
        tvTime.setText(ChatDateTime.getNiceTime(mChatInfo.getModified()));
        tvContent.setText(ChatHandler.getBestContent(new JsonModal(mChatInfo)));

        // Converts 4 dp to pixels and truncates: at density 2.75 this gives 11.
        borderBottom = (int) (CoreActivity.DEVICE_DENSITY * 4);
        readTab.setOnClickListener(this);
        // The tags `true` and `false` tell `onClick` which tab was pressed.
        readTab.setTag(true);
        CascadeStyle readStyle = new CascadeStyle();
        readStyle.setBorderBottom(borderBottom, 0xFF1C82D3);
        readTab.setCascadeStyle(readStyle);
        unreadTab.setOnClickListener(this);
        unreadTab.setTag(false);
        CascadeStyle unreadStyle = new CascadeStyle();
        unreadStyle.setBorderBottom(0, 0xFF1C82D3);
        unreadTab.setCascadeStyle(unreadStyle);
        // Labels read "N人已读" and "N人未读", built from the list sizes.
        readTab.setText(reList.size() + "人已读");
        unreadTab.setText(unList.size() + "人未读");

        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_list);
        rvList.addItemDecoration(new ItemDividerDecoration(core.main, 1));

        final List<Object[]> list = getShowData();
        adapter = new BaseQuickAdapter<Object[], BaseViewHolder>(R.layout.item_chat_member_select, list) {
            @Override
            protected void convert(BaseViewHolder helper, Object[] item) {
                int paddingLeft = helper.itemView.getPaddingLeft();
                int paddingTop = helper.itemView.getPaddingTop();
                AppUtil.setBackgroundDrawable(helper.itemView, new ButtonColor(Color.WHITE));
                helper.itemView.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
                if ((Bitmap) item[2] == null) {
                    helper.setImageResource(R.id.iv_avatar, R.drawable.default_avatar_40dp);
                } else {
                    helper.setImageBitmap(R.id.iv_avatar, (Bitmap) item[2]);
                }
                CharSequence nickname = (CharSequence) item[1];
                nickname = Boolean.TRUE.equals(item[3]) ? RoundColorSpan.wrapBot(nickname) : nickname;
                helper.setText(R.id.tv_name, nickname);
            }
        };
        adapter.setOnItemClickListener(this);
        rvList.setAdapter(adapter);
    }

    /**
     * Bots count as readers. A receipt from the current user carries in `extras` the uids the
     * message targets, and these become unread candidates; a receipt from anyone else marks that
     * sender as a reader. Readers are then removed from the unread list. For example, extras [a,
     * b, c] with receipts from a and c give read [a, c] and unread [b].
     */
    private void loadList() {
        String uid = ((CoreInfo) core.main.getSetting()).getUid();
        // Both lists are reused across reloads and cleared first, so repeated "update_item" calls
        // do not accumulate entries.
        if (reList == null) {
            reList = new ArrayList<>();
        } else {
            reList.clear();
        }
        if (unList == null) {
            unList = new ArrayList<>();
        } else {
            unList.clear();
        }

        if (mChatAdapter.getBotMembersCount() > 0) {
            reList.addAll(mChatAdapter.getBotMembersList());
        }

        JsonModal modal = mChatAdapter.listReceipts(mChatInfo.getCid());
        for (int i = 0; i < modal.length(); i++) {
            // `ofModal(i)` moves to receipt i; the `pop` at the end of the iteration returns to
            // the receipt array.
            modal.ofModal(i);
            String from_uid = modal.optString("from_uid");
            if (uid.equals(from_uid)) {
                if (modal.asModal("extras") != null) {
                    // After `asModal`, `length` and `optString(j)` read the `extras` entries, and
                    // the inner `pop` returns to the receipt.
                    for (int j = 0; j < modal.length(); j++) {
                        unList.add(modal.optString(j));
                    }
                    modal.pop();
                }
            } else {
                reList.add(from_uid);
            }
            modal.pop();
        }

        for (int i = 0; i < reList.size(); i++) {
            int index = unList.indexOf(reList.get(i));
            if (index != -1) {
                // `remove(int)` drops only the first match for each reader.
                unList.remove(index);
            }
        }
    }

    /**
     * Rows are [uid, name, avatar, bot flag], drawn from whichever list the selected tab shows.
     * Here index 3 is the bot flag that `convert` checks.
     */
    private List<Object[]> getShowData() {
        List<Object[]> list = new ArrayList<>();
        List<String> arrays = isRead ? reList : unList;
        for (int i = 0; i < arrays.size(); i++) {
            Object[] unitInfo = mChatAdapter.getMember(arrays.get(i));
            list.add(new Object[]{arrays.get(i), unitInfo[0], unitInfo[1],
                    unitInfo.length > 2 ? unitInfo[2] : false});
        }
        return list;
    }

    @Override
    public void onClick(View view) {
        // Clicking the tab that is already selected returns before any redraw.
        if ((Boolean.TRUE.equals(view.getTag()))) {
            if (isRead) return;
            isRead = true;
        } else {
            if (!isRead) return;
            isRead = false;
        }
        LinearLayout llStatus = (LinearLayout) core.findViewById(R.id.ll_status);
        BoxTextView readTab = (BoxTextView) llStatus.getChildAt(0);
        BoxTextView unreadTab = (BoxTextView) llStatus.getChildAt(1);
        int theme = core.main.getResColor(R.color.page_cell_title);
        int lTheme = core.main.getResColor(R.color.page_cell_value_light);
        // The underline and the text colors move to the selected tab, and the other tab gets no
        // underline and the light color.
        readTab.getCascadeStyle().setBorderBottom(isRead ? borderBottom : 0);
        readTab.setTextColor(isRead ? theme : lTheme);
        unreadTab.getCascadeStyle().setBorderBottom(!isRead ? borderBottom : 0);
        unreadTab.setTextColor(isRead ? lTheme : theme);

        adapter.setNewData(getShowData());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        Object[] item = (Object[]) adapter.getItem(position);
        if (item == null) return;
        String from_uid = (String) item[0];
        CoreInfo settings = core.main.getSetting();
        // The third argument is `false` only when the tapped uid is the current user.
        FixUtil.openPerson(core, from_uid, !TextUtils.equals(from_uid, settings.getUid()), false);
    }

    @Override
    public void onMessage(View view, String data, String entry) {
        if ("update_item".equals(entry)) {
            // Recomputes both lists so the counts and rows reflect newly arrived receipts.
            loadList();
            LinearLayout llStatus = (LinearLayout) core.findViewById(R.id.ll_status);
            BoxTextView readTab = (BoxTextView) llStatus.getChildAt(0);
            BoxTextView unreadTab = (BoxTextView) llStatus.getChildAt(1);
            readTab.setText(reList.size() + "人已读");
            unreadTab.setText(unList.size() + "人未读");
            adapter.setNewData(getShowData());
        }
    }

    @Override
    public void onShow(View view) {
        CoreActivity parent = core.main.parent;
        // Runs only when the parent is a `ChatActivity` with a `baseLayout`; `mParent` stays
        // `null` otherwise.
        if (parent instanceof ChatActivity && parent.baseLayout != null) {
            parent.occupyFront();
            parent.baseLayout.postToFront(mChatInfo.getCid(), "notify_update");
            mParent = parent;
        }
    }

    @Override
    public void destroy() {
        // Posts only if `onShow` recorded a parent, sending a `null` cid with "notify_update".
        if (mParent != null && mParent.baseLayout != null) {
            mParent.baseLayout.postToFront(null, "notify_update");
        }
    }
}
