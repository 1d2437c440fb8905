/*
 * Builds the chat-details settings screen for the chat whose ChatAdapter an earlier page left in
 * the activity's shared store under "chat_adapter". onLoad scales the layout, and initView
 * inflates the stubs that match a service, group or private chat and sets up a six-column member
 * grid. Real values arrive later: a "loaded" message queues onUpdateChatStart and onUpdateChatEnd,
 * and the end step fills the switches, the group texts and the grid. Clicks either open other
 * pages after placing parameters in the shared store, whose replies come back to onMessage as
 * action strings, or start named tasks whose method names match the result handlers at the end of
 * the class.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.ChatMembersAdapter;
import com.elleno.onetalk.fix.chat.RoundColorSpan;
import com.elleno.social.ChatListUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the page agency for its FixCoreView, as the click listener for every row it creates, and
 * as the callback target for the member grid's cell, add and remove taps.
 */
public class AuxiChattingDetailPage implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener, ChatMembersAdapter.Callbacks {

    /**
     * Column count of the member grid; the item decoration also divides by it to find the first
     * row.
     */
    private static final int DEFAULT_SPAN_COUNT = 6;
    /**
     * Action passed to pushBack when opening search; onMessage matches it to pop back and close
     * the top page.
     */
    private static final String MSG_SEARCH_MESSAGE = "search";

    /**
     * Filled only for service chats in onUpdateChatStart, as {uid, member value} pairs; null
     * otherwise, in which case the adapter's own member array is used instead.
     */
    private Object[][] mMembers;

    private CoreActivity main;
    private CoreInfo mCoreInfo;
    private ChatAdapter mChatAdapter;
    private ChatMembersAdapter mChatMembersAdapter;

    private ImageView mIvSwitchStick;
    private ImageView mIvSwitchMute;
    private TextView mTvNickname;
    private TextView mTvGroupName;
    private TextView mTvGroupNotice;

    private FixCoreView core;

    /**
     * False when no adapter was shared or its status is 2; onClick then ignores every row except
     * the exit row.
     */
    private boolean isValid;
    private boolean isGroup;
    /**
     * Mirror the adapter's top and quiet flags after updateSetting; a toggle sends the negated
     * value and flips these only when the server answers "[0]".
     */
    private boolean isStick;
    private boolean isMute;
    /**
     * Cap on member cells shown in the grid besides the user's own cell; computed at the end of
     * initView.
     */
    private int mMaxCount;


    @Override
    public View onLoad(Object modePort, int offsetW, int offsetH, JsonModal param) {
        AuxiModal modal = new AuxiModal(modePort);
        main = modal.getMain();

        LinearLayout linear = (LinearLayout) modal.getScaledLayout(R.layout.auxi_chatting_detail_page);
        core = new FixCoreView(main);
        core.setLinear(linear);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        // The parent is the target for the remote chat-config tasks started in onClick.
        core.parent = modal.getParent();

        // Without a shared adapter the page stays an empty layout, because initView and nearly
        // every handler dereference mChatAdapter.
        mChatAdapter = (ChatAdapter) main.getShared("chat_adapter", true);
        if (mChatAdapter == null) {
            isValid = false;
        } else {
            isGroup = mChatAdapter.isGroup();
            // A status of 2 marks the chat as no longer usable, which limits clicks to exit.
            isValid = mChatAdapter.getStatus() != 2;
        }
        mCoreInfo = main.getSetting();

        if (mChatAdapter != null) {
            initView();
        }
        return core;
    }


    /**
     * Inflates only the optional sections that apply, so the views found after each stub inflation
     * exist only inside the matching branch. The group text fields stay null for non-group chats.
     */
    private void initView() {
        View fileImage = core.findViewById(R.id.fl_file_img);
        View searchHistory = core.findViewById(R.id.fl_search_history);
        View clearHistory = core.findViewById(R.id.fl_clear_history);
        mIvSwitchStick = (ImageView) core.findViewById(R.id.iv_switch_stick);
        mIvSwitchMute = (ImageView) core.findViewById(R.id.iv_switch_mute);

        AppUtil.setBackgroundDrawable(fileImage, new ButtonColor(0xFFFFFFFF));
        AppUtil.setBackgroundDrawable(searchHistory, new ButtonColor(0xFFFFFFFF));
        AppUtil.setBackgroundDrawable(clearHistory, new ButtonColor(0xFFFFFFFF));

        fileImage.setOnClickListener(this);
        searchHistory.setOnClickListener(this);
        clearHistory.setOnClickListener(this);
        mIvSwitchStick.setOnClickListener(this);
        mIvSwitchMute.setOnClickListener(this);

        // Service chats show an owner card (logo, alias, description) and an exit row; admins
        // additionally get an add row, whose click is handled as fl_add.
        if (mChatAdapter.isService()) {
            ViewStub viewStub = (ViewStub) core.findViewById(R.id.vs_more);
            viewStub.inflate();

            ImageView avatar = (ImageView) core.findViewById(R.id.iv_avatar);
            TextView tvName = (TextView) core.findViewById(R.id.tv_name);
            TextView description = (TextView) core.findViewById(R.id.tv_description);

            Bitmap logo = mChatAdapter.getOwnerLogo();
            if (logo != null) {
                avatar.setImageBitmap(logo);
            }

            JsonModal data = mChatAdapter.getOwnerData();
            CharSequence alias = data.optString("alias");
            // A missing alias is shown as "-", and bot accounts get their alias wrapped by
            // RoundColorSpan.wrapBot before display.
            if (alias == null) {
                alias = "-";
            }
            if (mChatAdapter.isBot()) {
                alias = RoundColorSpan.wrapBot(alias);
            }
            tvName.setText(alias);
            String intro = data.optString("description");
            if (intro == null) {
                // A missing description falls back to a fixed placeholder text.
                intro = "没有描述信息";
            }
            description.setText(intro);

            viewStub = (ViewStub) core.findViewById(R.id.vs_delete);
            viewStub.inflate();

            View exit = core.findViewById(R.id.fl_exit);
            AppUtil.setBackgroundDrawable(exit, new ButtonColor(0xFFFFFFFF));
            exit.setOnClickListener(this);

            if (mChatAdapter.isAdmin()) {
                viewStub = (ViewStub) core.findViewById(R.id.vs_service_add);
                viewStub.inflate();

                View add = core.findViewById(R.id.fl_add);
                add.setOnClickListener(this);
                AppUtil.setBackgroundDrawable(add, new ButtonColor(0xFFFFFFFF));
            }
        }
        if (isGroup) {
            ViewStub viewStub = (ViewStub) core.findViewById(R.id.vs_group);
            viewStub.inflate();

            View llNickname = core.findViewById(R.id.ll_nickname);
            View llName = core.findViewById(R.id.ll_group_name);
            View llNotice = core.findViewById(R.id.ll_group_notice);

            mTvNickname = (TextView) core.findViewById(R.id.tv_my_nickname);
            mTvGroupName = (TextView) core.findViewById(R.id.tv_group_name);
            mTvGroupNotice = (TextView) core.findViewById(R.id.tv_group_notice);

            AppUtil.setBackgroundDrawable(llNickname, new ButtonColor(0xFFFFFFFF));
            AppUtil.setBackgroundDrawable(llName, new ButtonColor(0xFFFFFFFF));
            AppUtil.setBackgroundDrawable(llNotice, new ButtonColor(0xFFFFFFFF));

            llNickname.setOnClickListener(this);
            llName.setOnClickListener(this);
            llNotice.setOnClickListener(this);

            // The exit row is hidden only for non-admin members of an external-org group.
            if (!mChatAdapter.isExtOrg() || mChatAdapter.isAdmin()) {
                viewStub = (ViewStub) core.findViewById(R.id.vs_delete);
                viewStub.inflate();

                View exit = core.findViewById(R.id.fl_exit);
                AppUtil.setBackgroundDrawable(exit, new ButtonColor(0xFFFFFFFF));
                exit.setOnClickListener(this);

                // On an invalid group the exit row is relabelled with chat_detail_group_exit, and
                // no dismiss row is added; dismiss appears only for valid internal groups when the
                // user is admin.
                if (!isValid) {
                    ((TextView) core.findViewById(R.id.tv_exit)).setText(R.string.chat_detail_group_exit);
                } else if (!mChatAdapter.isExtOrg() && mChatAdapter.isAdmin()) {
                    viewStub = (ViewStub) core.findViewById(R.id.vs_dismiss);
                    viewStub.inflate();

                    View dismissGroup = core.findViewById(R.id.fl_dismiss);
                    AppUtil.setBackgroundDrawable(dismissGroup, new ButtonColor(0xFFFFFFFF));
                    dismissGroup.setOnClickListener(this);
                }
            }
        }

        RecyclerView recyclerView = (RecyclerView) core.findViewById(R.id.rv_members);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new GridLayoutManager(main, DEFAULT_SPAN_COUNT));
        // Gives every cell a bottom margin and only the first row a top margin. For example,
        // positions 0 to 5 give 0 when divided by 6, while position 6 gives 1.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int offset = core.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical);
                outRect.bottom = offset;
                int pos = parent.getChildAdapterPosition(view);
                if (pos / DEFAULT_SPAN_COUNT == 0) {
                    outRect.top = offset;
                }
            }
        });

        // Add is hidden for service chats and for non-admins of external-org groups; remove is
        // hidden for service chats and for every non-admin.
        boolean hideAdd = mChatAdapter.isService() || (mChatAdapter.isExtOrg() && !mChatAdapter.isAdmin());
        boolean hideRemove = mChatAdapter.isService() || !mChatAdapter.isAdmin();
        mChatMembersAdapter = new ChatMembersAdapter(hideAdd, hideRemove, this);
        recyclerView.setAdapter(mChatMembersAdapter);

        // 每行6格，自己、成员及添加/删除按钮共占满6行
        mMaxCount = 35;
        // 36 cells minus the user's own cell gives 35, and each visible button takes one more. For
        // example, an admin of an internal group sees both buttons, so 33 members plus self plus 2
        // buttons fill 36 cells.
        if (!hideAdd) {
            mMaxCount -= 1;
        }
        if (!hideRemove) {
            mMaxCount -= 1;
        }
    }

    @Override
    public void onClick(View v) {
        // Exit stays usable so that an invalid chat can still be left.
        if (!isValid && v.getId() != R.id.fl_exit) {
            return;
        }
        switch (v.getId()) {
            case R.id.fl_file_img: {
                // The file browser reads the adapter from the shared store, so it must be set
                // before the page opens.
                main.setShared("chat_adapter", mChatAdapter);
                FixUtil.openPage(core, AuxiChatFileBrowserPage.class,
                        "聊天文件与图片", null);
                break;
            }
            case R.id.fl_search_history: {
                // Registers this page with the search action first, so the search page's reply
                // reaches onMessage and it can unwind the stack.
                core.pushBack(this, null, MSG_SEARCH_MESSAGE);

                JsonModal titleBar = new JsonModal(false);
                titleBar.put("type", "$t");
                titleBar.put("key", AuxiSearchMessage.class.getSimpleName());
                titleBar.put("entry", "search");
                titleBar.put("text", "搜索当前聊天");
                titleBar.put("chat_id", mChatAdapter.getChatId());
                AjwxUtil.runAjwxTask(core, "fix.layout", titleBar, null);
                break;
            }
            // Posts "delete_all" to the parent activity and closes this one without touching the
            // history here.
            case R.id.fl_clear_history: {
                main.parent.setPost(null, "delete_all");
                main.finish();
                break;
            }
            case R.id.iv_switch_stick: {
                JsonModal param = new JsonModal(false);
                param.put("chat_id", mChatAdapter.getChatId());
                param.put("type", mChatAdapter.getType());
                // Sends the opposite of the current state; isStick itself changes only in
                // onUpdateStick on success.
                param.put("top", !isStick);
                AjwxUtil.runAjwxTask(core.parent, "onUpdateStick@chat.config", param, this);
                break;
            }
            case R.id.iv_switch_mute: {
                JsonModal param = new JsonModal(false);
                param.put("chat_id", mChatAdapter.getChatId());
                param.put("type", mChatAdapter.getType());
                param.put("quiet", !isMute);
                AjwxUtil.runAjwxTask(core.parent, "onUpdateMute@chat.config", param, this);
                break;
            }
            case R.id.fl_exit: {
                main.parent.setPost(null, "delete_chat");
                main.finish();
                break;
            }
            case R.id.fl_dismiss: { // 只有群才能解散
                JsonModal param = new JsonModal(false);
                param.put("chat_id", mChatAdapter.getChatId());
                AjwxUtil.runAjwxTask(core.parent, "onDismissChat@chat.dismiss", param, this);
                break;
            }
            case R.id.ll_nickname: {
                JsonModal param = new JsonModal(false);
                param.put("chat_id", mChatAdapter.getChatId());
                param.put("alias", mChatAdapter.getAlias());
                // The entry value equals the action that onMessage handles when the edit page
                // replies, and it is read back through "group_detail".
                param.put("entry", "group_alias");
                main.setShared("group_detail", param);

                FixUtil.openWebPage(core, "group-alias.html", "修改群聊昵称", null);
                break;
            }
            case R.id.ll_group_name: {
                JsonModal param = new JsonModal(false);
                param.put("chat_id", mChatAdapter.getChatId());
                param.put("title", mChatAdapter.getTitle());
                param.put("entry", "group_title");
                main.setShared("group_detail", param);

                FixUtil.openWebPage(core, "group-title.html", "修改群聊标题", null);
                break;
            }
            case R.id.ll_group_notice: {
                main.setShared("chat_adapter", mChatAdapter);
                FixUtil.openPage(core, AuxiChatGroupNoticePage.class, "群公告", null);
                break;
            }
            // The show-more row created in addShowMoreUI reuses the tv_title id, so its clicks
            // land here.
            case R.id.tv_title: {
                openShowMoreUI();
                break;
            }
            case R.id.fl_add: {
                JsonModal titleBar = new JsonModal(false);
                titleBar.put("key", "AuxiTitleBarT5");
                titleBar.put("entry", "onClickHead");
                titleBar.put("text", "添加成员");

                JsonModal param = new JsonModal(false);
                param.put("chat_id", mChatAdapter.getChatId());
                if (mMembers != null) {
                    // Builds a "members" array of uids, taking slot 0 of each pair, then pops back
                    // to the top object before sharing it.
                    param.push("members", true);
                    for (Object[] member : mMembers) {
                        param.put(member[0]);
                    }
                    param.pop();
                }
                main.setShared("group_detail", param);

                FixUtil.openWebPage(core, "new-group-a.html", titleBar, null);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void destroy() {
        main = null;
        mMembers = null;
    }

    @Override
    public void onMessage(View host, String message, String action) {
        // The member grid and switches are filled only after this action, by queuing the two
        // update methods by name through TaskDispatcher.
        if (TextUtils.equals("loaded", action)) {
            if (mChatAdapter != null) {
                TaskDispatcher.push(new TaskSafeRef(this, "onUpdateChatStart", null, null,
                        "onUpdateChatEnd", null));
            }
        } else if (TextUtils.equals(MSG_SEARCH_MESSAGE, action)) {
            core.popBack();
            FixUtil.closeTop(core);
        } else if (TextUtils.equals(action, "group_create")) {
            // The reply text is passed on as the chat to open on the parent.
            FixUtil.openChatting(core.parent, null, message, 1);
        } else if (TextUtils.equals(action, "group_alias")) {
            mTvNickname.setText(message);
            mChatAdapter.setAlias(message);
            // Besides the label and adapter alias, slot 0 of the user's own member record is
            // rewritten with getBestAlias, so entries built from that record show the new name.
            Object[] member = mChatAdapter.getMember(mCoreInfo.getUid());
            if (member != null) {
                member[0] = ChatAdapter.getBestAlias(mChatAdapter.getChat(), mCoreInfo.getUserInfo());
            }
        } else if (TextUtils.equals(action, "group_title")) {
            mTvGroupName.setText(message);
            mChatAdapter.setTitle(message);
            JsonModal o = mChatAdapter.getChat();
            String title = ChatAdapter.getBestTitle(o);
            // The recomputed best title, not the raw input, is posted to the layout behind this
            // page.
            main.parent.baseLayout.postToBehind(title, null);
        } else if (TextUtils.equals(action, "group_notice")) {
            mTvGroupNotice.setText(message);
            mTvGroupNotice.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            main.parent.baseLayout.postToFront(message, action);
        } else if (TextUtils.equals(action, "group_invite")) {
            // The reply is a comma-separated uid list. For example, "a,b" maps two contacts, adds
            // each to the adapter and the chat's member JSON, and appends two cells; duplicates
            // are not filtered here.
            main.setShared("selected_record", null);
            JsonModal members = mChatAdapter.getChatMembers();
            List<Object[]> arr = new ArrayList<>();
            for (String uid : message.split(",")) {
                JsonModal member = new JsonModal(false);
                member.put("uid", uid);
                ContactUtil.mapContact(main, mCoreInfo, member, null);
                arr.add(new Object[]{ uid, mChatAdapter.addMember(uid, member) });
                members.put(member);
            }
            mChatMembersAdapter.addData(arr);
        } else if (TextUtils.equals(action, "remove_member")) {
            // The reply is a JSON array of objects with a "uid" field. For example,
            // [{"uid":"7"},{"uid":"9"}] yields {"7","9"}, which is handed to the remote delete and
            // then to the local removal.
            if (mChatAdapter != null && !TextUtils.isEmpty(message)) {
                String[] uids;
                JsonModal data = new JsonModal(message);
                int size = data.length();
                uids = new String[size];

                for (int i = 0; i < size; i++) {
                    data.ofModal(i);
                    uids[i] = data.optString("uid");
                    data.pop();
                }
                TaskDispatcher.push(new TaskSafeRef(this, "onRemoveMemberStart",
                        new Class[]{ String[].class }, new Object[]{ uids },
                        "onRemoveMemberEnd", new Class[]{ String[].class }));
            }
        }
    }

    /**
     * The switch images are only set to on here and are otherwise left as inflated. Alias and
     * title overwrite the labels only when non-empty, while the notice is always set and hidden
     * when empty. A service chat fills the grid only if onUpdateChatStart loaded its member list.
     */
    private void updateSetting() {
        isStick = mChatAdapter.isTop();
        if (isStick) {
            mIvSwitchStick.setImageResource(R.drawable.switch_on);
        }
        isMute = mChatAdapter.isQuiet();
        if (isMute) {
            mIvSwitchMute.setImageResource(R.drawable.switch_on);
        }
        if (isGroup) {
            String alias = mChatAdapter.getAlias();
            String title = mChatAdapter.getTitle();
            String notice = mChatAdapter.getNotice();
            if (!TextUtils.isEmpty(alias)) {
                mTvNickname.setText(alias);
            }
            if (!TextUtils.isEmpty(title)) {
                mTvGroupName.setText(title);
            }
            mTvGroupNotice.setText(notice);
            mTvGroupNotice.setVisibility(TextUtils.isEmpty(notice) ? View.GONE : View.VISIBLE);
            loadMembers();
        } else if (mChatAdapter.isService()) {
            if (mMembers != null) {
                loadServiceMembers();
            }
        } else {
            loadMembers();
        }
    }

    /**
     * The row uses the tv_title id so that onClick routes it to openShowMoreUI, and it is inserted
     * right after the grid in the grid's parent.
     */
    private void addShowMoreUI() {
        TextView showMore = new TextView(main);
        showMore.setId(R.id.tv_title);
        showMore.setText(R.string.chat_detail_show_more);
        showMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResDimension(R.dimen.page_setting_key));
        showMore.setTextColor(main.getResColor(R.color.page_setting_value));
        showMore.setGravity(Gravity.CENTER);
        showMore.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(showMore, new ButtonColor(0xFFFFFFFF));

        RecyclerView recyclerView = (RecyclerView) core.findViewById(R.id.rv_members);
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        int index = parent.indexOfChild(recyclerView);
        // The row goes directly after the member grid, full width and one cell tall.
        parent.addView(showMore, index + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.page_content_cell_height)));
    }

    /**
     * The user's own pair always comes first, followed by at most mMaxCount members. For example,
     * 40 members with a cap of 33 give 34 entries plus a show-more row; with 20 members no row is
     * added.
     */
    private void loadMembers() {
        List<Object[]> tmp = new ArrayList<>();
        tmp.add(new Object[]{ mCoreInfo.getUid(), mChatAdapter.getMember(mCoreInfo.getUid()) });

        Object[][] members = mChatAdapter.getMembers();
        int size = Math.min(mMaxCount, members.length);
        for (int i = 0; i < size; i++) {
            tmp.add(members[i]);
        }
        mChatMembersAdapter.addData(tmp);
        if (members.length > mMaxCount) {
            addShowMoreUI();
        }
    }

    /**
     * Same layout as loadMembers, but draws from the service member list built in
     * onUpdateChatStart.
     */
    private void loadServiceMembers() {
        List<Object[]> tmp = new ArrayList<>();
        tmp.add(new Object[]{ mCoreInfo.getUid(), mChatAdapter.getMember(mCoreInfo.getUid()) });

        int size = Math.min(mMaxCount, mMembers.length);
        for (int i = 0; i < size; i++) {
            tmp.add(mMembers[i]);
        }
        mChatMembersAdapter.addData(tmp);
        if (mMembers.length > mMaxCount) {
            addShowMoreUI();
        }
    }

    private void openShowMoreUI() {
        JsonModal titleBar = new JsonModal(false);
        titleBar.put("key", "AuxiTitleBarT9");
        titleBar.put("entry", "search");
        titleBar.put("text", "搜索");
        // The all-members page gets the service list when one was loaded, and otherwise the
        // adapter's members.
        main.setShared("chat_members", mMembers == null ? mChatAdapter.getMembers() : mMembers);
        FixUtil.openPage(core, AuxiChatAllMembersPage.class, titleBar, null);
    }

    @Override
    public void onMemberClick(String memberId) {
        // The second flag is false only for the user's own uid, and the third is true only outside
        // groups.
        FixUtil.openPerson(core, memberId, !TextUtils.equals(memberId, mCoreInfo.getUid()), !isGroup);
    }

    @Override
    public void onAddClick() {
        JsonModal members = new JsonModal(false);
        members.push("members", true);
        List list = mChatMembersAdapter.getMembers();
        int size = list.size();
        // Starts at index 1 because loadMembers puts the user's own entry at index 0, so only the
        // other members' uids are sent.
        for (int i = 1; i < size; i++) {
            members.put(((Object[]) list.get(i))[0]);
        }
        members.pop();

        JsonModal titleBar = new JsonModal(false);
        titleBar.put("key", "AuxiTitleBarT1");
        if (mChatAdapter.isGroup()) {
            titleBar.put("text", "添加成员");
            members.put("chat_id", mChatAdapter.getChatId());

            // Records are read from the last index down to the first, so arr holds them in the
            // reverse of the list order before being turned into the shared selected record. Total
            // and count let the invite page tell how many of all records were included.
            JsonModal records = ChatUtil.list(mChatAdapter.getUid(), mChatAdapter.getChatId(),
                    0, ChatConfig.RECORD_TYPES, 30);
            if (records.length() > 0) {
                List<ChatInfo> arr = new ArrayList<>();
                for (int i = records.length() - 1; i >= 0; i--) {
                    records.ofModal(i);
                    arr.add(records.toClass(ChatInfo.class));
                    records.pop();
                }
                main.setShared("selected_record", ChatContentAdapter.createSelectedRecord(mChatAdapter, arr, false));
                members.put("record", true);
                long total = ChatUtil.getCount(mChatAdapter.getUid(), mChatAdapter.getChatId(), ChatConfig.RECORD_TYPES);
                members.put("total", total);
                members.put("count", arr.size());
            } else {
                main.setShared("selected_record", null);
            }

            // For a group the invite page replies with "group_invite"; for a private chat the
            // entry is "group_create", which onMessage answers by opening the new chat.
            members.put("entry", "group_invite");
        } else {
            members.put("entry", "group_create");
            titleBar.put("text", "发起群聊");
        }
        main.setShared("group_detail", members);

        FixUtil.openWebPage(core, "new-group-a.html", titleBar, null);
    }

    @Override
    public void onRemoveClick() {
        JsonModal titleBar = new JsonModal(false);
        titleBar.put("key", "AuxiTitleBarT5");
        titleBar.put("entry", "onClickHead");
        titleBar.put("text", "删除成员");

        JsonModal param = new JsonModal(false);
        param.put("entry", "remove_member");
        param.put("multi", true);
        // The selection page reads the full member array from this key, and its reply arrives as
        // the "remove_member" action.
        main.setShared("remove_member", mChatAdapter.getMembers());

        FixUtil.openPage(core, AuxiChatMemberSelectPage.class, titleBar, param);
    }

    /**
     * For a service chat whose data carries an "_m" list, asModal moves into that list, so length,
     * ofModal and the loop read member objects. The pop after the loop returns to the chat before
     * "_m" is removed. Each member is registered with the adapter and stored in mMembers.
     */
    public boolean onUpdateChatStart() {
        CoreActivity main = this.main;
        CoreInfo coreInfo = this.mCoreInfo;
        String chatId = mChatAdapter.getChatId();
        JsonModal chat = ChatListUtil.getChat(main, coreInfo, chatId, true);
        if (chat != null && mChatAdapter.isService()
                && chat.asModal("_m") != null) {

            int size = chat.length();
            if (size > 0) {
                mMembers = new Object[size][2];
                for (int i = 0; i < size; i++) {
                    chat.ofModal(i);
                    String uid = chat.getString("uid");
                    Object[] value = mChatAdapter.addMember(uid, chat);
                    mMembers[i] = new Object[]{ uid, value };
                    chat.pop();
                }
            }
            chat.pop();
            chat.remove("_m");
        }
        // The comparison is by reference: a clone is stored only when the loaded chat is not
        // already backed by the adapter's own object.
        if (chat != null && chat.toGeneric() != mChatAdapter.getChat().toGeneric()) {
            mChatAdapter.setChat(chat.clone());
        }
        // Reports whether the page is still alive after the load.
        return this.main != null;
    }

    public void onUpdateChatEnd() {
        // Skips the UI update when destroy ran while the load was in progress.
        if (main == null) {
            return;
        }
        updateSetting();
    }

    /**
     * Builds "<chatId>/member?" with members set to the comma-joined uids, for example "7,9", and
     * sends it as a DELETE. Code 0 returns the uids as arguments for onRemoveMemberEnd; any other
     * code shows a failure toast and returns null.
     */
    public Object[] onRemoveMemberStart(String[] uids) {
        String[] params = new String[]{ "members", TextUtils.join(",", uids) };
        String request = NetA2Mapper.formatUrl(mChatAdapter.getChatId() + "/member?", params);
        int code = core.main.getMainHttp().reqCode("chat.find", new String[]{ request }, new NetReqParam("DELETE", null), NetClient.AUXI_TEXT);
        if (code == 0) {
            CommonUtil.toast("删除成功");
            return new Object[]{ uids };
        } else {
            CommonUtil.toast("删除失败");
        }
        return null;
    }

    public void onRemoveMemberEnd(String[] uids) {
        // Removes the uids both from the grid and from the adapter's member data, keeping the two
        // in step.
        mChatMembersAdapter.removeMembers(uids);
        mChatAdapter.removeChatMembers(uids);
    }

    public void onUpdateStick(Object result) {
        // "[0]" means success and flips the local state. Any other non-null answer except "[-1]"
        // is treated as a permission refusal. Null or "[-1]" reports a network error.
        if (result != null && result.equals("[0]")) {
            isStick = !isStick;
            mIvSwitchStick.setImageResource(isStick ? R.drawable.switch_on : R.drawable.switch_off);
            mChatAdapter.setTop(isStick);
        } else if (result != null && !result.equals("[-1]")) {
            core.showTextToast("您没有权限修改");
        } else {
            core.showTextToast(main.getString(R.string.error_network));
        }
    }

    public void onUpdateMute(Object result) {
        // Uses the same result scheme as onUpdateStick, but for the mute switch and the adapter's
        // quiet flag.
        if (result != null && result.equals("[0]")) {
            isMute = !isMute;
            mIvSwitchMute.setImageResource(isMute ? R.drawable.switch_on : R.drawable.switch_off);
            mChatAdapter.setQuiet(isMute);
        } else if (result != null && !result.equals("[-1]")) {
            core.showTextToast("您没有权限修改");
        } else {
            core.showTextToast(main.getString(R.string.error_network));
        }
    }

    public void onDismissChat(Object result) {
        // On success the parent is asked to delete the chat and this activity closes, just as with
        // the exit row.
        if (result != null && result.equals("[0]")) {
            main.parent.setPost(null, "delete_chat");
            main.finish();
        } else if (result != null && !result.equals("[-1]")) {
            core.showTextToast("您没有权限解散");
        } else {
            core.showTextToast(main.getString(R.string.error_network));
        }
    }

}
