/*
 * Binds channel members to rows with a name, an avatar loaded from the per-user cache, and a mask
 * and check mark whose visibility follows whether the member has joined. findItemById locates a
 * member by id.
 */
package com.elleno.onetalk.fix.chat;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;

import java.util.List;

public class ChannelActorAdapter extends BaseQuickAdapter<ChannelActorInfo, BaseViewHolder> {

    private CoreInfo mCoreInfo;

    public ChannelActorAdapter(CoreInfo config) {
        super(R.layout.item_chat_actor);
        mCoreInfo = config;
    }

    @Override
    protected void convert(BaseViewHolder helper, ChannelActorInfo item) {
        helper.setText(R.id.tv_name, item.getTitle())
                .setGone(R.id.mask, item.isJoin())
                .setGone(R.id.iv_check, item.isJoin());
        Glide.with(helper.itemView.getContext())
                .load(mCoreInfo.getUserCacheDir(item.getEid(), "head/h.png"))
                .dontAnimate()
                .error(R.drawable.default_avatar_40dp)
                .placeholder(R.drawable.default_avatar_40dp)
                .into((ImageView) helper.getView(R.id.iv_avatar));
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1; TextUtils.equals treats
     * two nulls as equal.
     */
    public int findItemById(String eid) {
        List<ChannelActorInfo> list = getData();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(list.get(i).getEid(), eid)) {
                return i;
            }
        }
        return -1;
    }
}
