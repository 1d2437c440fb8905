/*
 * Runs the page for creating a group chat, gathering actors through a ChatCreator session keyed by
 * the "code" from data. onLoad builds the layout and the creator, and the "loaded" event starts
 * the session with that code. The creator's callbacks keep the ChannelActorAdapter list and the
 * mMembers set in step: actors arrive or leave, and an actor that broadcasts a message is marked
 * as joined. The create button calls create once per attempt under isLock. onCreate refreshes the
 * parent's chats, opens the new chat and finishes the activity, or shows a failure toast.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ChannelActorAdapter;
import com.elleno.onetalk.fix.chat.ChannelActorInfo;
import com.elleno.onetalk.util.ChatCreator;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuxiChatGroupCreatePage implements AuxiPort, AuxiPost, CoreFree, ChatCreator.Callback, View.OnClickListener {
    private FixCoreView core;
    private CoreModal modal;
    private CoreActivity main;
    private String code;
    private ChatCreator mChatCreator;
    private ChannelActorAdapter mChannelActorAdapter;
    /**
     * Eids of actors that have broadcast a message; their joined mark is reapplied when the whole
     * actor list is replaced.
     */
    private Set<String> mMembers;
    /**
     * Starts locked so the create button is ignored until onStart. It is locked again while a
     * create request is pending and cleared in onCreate.
     */
    private boolean isLock = true;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        code = data.optString("code");
        mChatCreator = new ChatCreator(main, this);
        mMembers = new HashSet<>();
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_chat_group_create_page);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        initView();
        return core;
    }

    private void initView() {
        View mBtnCreate = core.findViewById(R.id.btn_create);
        mBtnCreate.setOnClickListener(this);

        TextView mTvCode = (TextView) core.findViewById(R.id.tv_code);
        mTvCode.setText(code);

        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_list);
        mChannelActorAdapter = new ChannelActorAdapter((CoreInfo) main.getSetting());
        rvList.setAdapter(mChannelActorAdapter);
    }

    @Override
    public void destroy() {
        // Nulled after close so a second destroy does nothing.
        if (mChatCreator != null) {
            mChatCreator.close();
            mChatCreator = null;
        }
    }

    @Override
    public void onStart(JsonModal data) {
        isLock = false;
    }

    @Override
    public void onJoin(JsonModal data) {
        // A full "actors" list replaces the adapter data, keeping joined marks from mMembers. A
        // single "actor" is appended. Each successful asModal step is paired with pop.
        if (data.asModal("actors") != null) {
            List<ChannelActorInfo> infos = data.toList(ChannelActorInfo.class);
            for (ChannelActorInfo info : infos) {
                if (mMembers.contains(info.getEid())) {
                    info.setJoin(true);
                }
            }
            mChannelActorAdapter.setNewData(infos);
            data.pop();
        } else if (data.asModal("actor") != null) {
            ChannelActorInfo info = data.toClass(ChannelActorInfo.class);
            mChannelActorAdapter.addData(info);
            data.pop();
        }
    }

    @Override
    public void onLeave(JsonModal data) {
        if (data.asModal("actor") != null) {
            String eid = data.optString("eid");
            if (eid != null) {
                int position = mChannelActorAdapter.findItemById(eid);
                if (position != -1) {
                    ChannelActorInfo actorInfo = mChannelActorAdapter.getItem(position);
                    // Actors already marked as joined stay in the list when they leave; only
                    // actors not marked as joined are removed.
                    if (actorInfo != null && !actorInfo.isJoin()) {
                        mChannelActorAdapter.remove(position);
                    }
                }
            }
            data.pop();
        }
    }

    @Override
    public void onBroadcast(JsonModal data) {
        // Any message from a listed actor marks that actor as joined and records the eid for later
        // full-list refreshes.
        if (data.asModal("message") != null) {
            String eid = data.optString("eid");
            int position = mChannelActorAdapter.findItemById(eid);
            if (position != -1) {
                ChannelActorInfo actorInfo = mChannelActorAdapter.getItem(position);
                if (actorInfo != null) {
                    actorInfo.setJoin(true);
                    mMembers.add(eid);
                    mChannelActorAdapter.setData(position, actorInfo);
                }
            }
            data.pop();
        }
    }

    @Override
    public void onCreate(JsonModal data) {
        // A null result or a missing chat_id counts as failure.
        String chatId = data != null ? data.optString("chat_id") : null;
        if (chatId != null) {
            // Asks the parent to refresh its chats before the new chat opens and this page
            // finishes.
            main.parent.setPost("onUpdateChats(true)", null);
            JsonModal _data = new JsonModal(false);
            _data.put("chat_id", chatId);
            FixUtil.openChatting(modal.getWeb(), null, chatId, 1);
            CommonUtil.toast("创建群聊成功");
            main.finish();
        } else {
            CommonUtil.toast("创建群聊失败");
        }
        // Unlocks on success and on failure, so the user can retry after a failure.
        isLock = false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_create) {
            // Ignores taps before the session starts and while a create request is still pending.
            if (isLock) {
                return;
            }
            isLock = true;
            mChatCreator.create();
        }
    }

    @Override
    public void onMessage(View root, String message, String event) {
        if (TextUtils.equals(event, "loaded")) {
            mChatCreator.start(code);
        }
    }
}
