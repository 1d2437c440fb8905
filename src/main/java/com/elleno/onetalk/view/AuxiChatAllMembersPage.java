/*
 * Shows every member of a chat in a six-column grid and filters it by name when search messages
 * arrive. onLoad inflates the scaled layout, takes the member array shared under chat_members and
 * builds the grid. filter() copies the matching entries into the adapter, and tapping a member
 * opens that person's page.
 */
package com.elleno.onetalk.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ChatMembersAdapter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.List;

public class AuxiChatAllMembersPage implements AuxiPort, AuxiPost,
        ChatMembersAdapter.Callbacks {
    private static final int DEFAULT_SPAN_COUNT = 6;
    private CoreActivity main;
    private FixCoreView core;

    /**
     * The member array has to be in shared storage before this page loads; without it filter()
     * sets no data.
     */
    @Override
    public View onLoad(Object user, int cw, int ch, JsonModal cfg) {
        AuxiModal module = new AuxiModal(user);
        main = module.getMain();
        core = (FixCoreView) module.getScaledLayout(R.layout.auxi_chat_all_members_page);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        core.parent = module.getParent();
        // Each entry is an Object[] whose element 1 is another Object[] holding the display name
        // at index 0, as filter() reads it.
        mMembers = (Object[][]) main.getShared("chat_members", true);
        initView();
        return core;
    }

    private ChatMembersAdapter mChatMembersAdapter;
    private Object[][] mMembers;
    private void initView() {
        RecyclerView rvMembers = (RecyclerView) core.findViewById(R.id.rv_members);
        rvMembers.setHasFixedSize(true);
        rvMembers.setNestedScrollingEnabled(false);
        rvMembers.setLayoutManager(new GridLayoutManager(main, DEFAULT_SPAN_COUNT));
        rvMembers.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every cell gets the vertical page margin below it, and only the first row gets
                // it above. For example, adapter position 4 is in row 4/6=0, and position 6 is in
                // row 1.
                int pddV = core.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical);
                outRect.bottom = pddV;
                int position = parent.getChildAdapterPosition(view) / DEFAULT_SPAN_COUNT;
                if (position == 0) {
                    outRect.top = pddV;
                }
            }
        });
        mChatMembersAdapter = new ChatMembersAdapter(true, true, this);
        // Fills the adapter with all members before it is attached.
        filter(null);
        rvMembers.setAdapter(mChatMembersAdapter);
    }

    @Override
    public void onMemberClick(String uid) {
        CoreInfo setting = main.getSetting();
        // The third argument is true for any uid other than the one held in the app's setting.
        FixUtil.openPerson(core, uid, !TextUtils.equals(uid, setting.getUid()), false);
    }

    @Override
    public void onAddClick() {

    }

    @Override
    public void onRemoveClick() {

    }

    /**
     * A null or empty search keeps every member. Otherwise only members whose name contains the
     * search text are kept, comparing in lower case with the default locale.
     */
    private void filter(String search) {
        if (mMembers == null) {
            return;
        }

        List<Object[]> list = new ArrayList<>();
        if (TextUtils.isEmpty(search)) {
            for (int i = 0; i < mMembers.length; i++) {
                list.add(mMembers[i]);
            }
        } else {
            search = search.toLowerCase();
            for (int i = 0; i < mMembers.length; i++) {
                Object[] member = (Object[]) mMembers[i][1];
                String name = (String) member[0];
                if (name.toLowerCase().contains(search)) {
                    list.add(mMembers[i]);
                }
            }
        }
        mChatMembersAdapter.setData(list);
    }

    @Override
    public void onMessage(View context, String data, String port) {
        core.log.d(data);
        // Both search ports filter the same way, using the message text as the search.
        if (TextUtils.equals(port, "search.1")) {
            filter(data);
        } else if (TextUtils.equals(port, "search.2")) {
            filter(data);
        }
    }
}
