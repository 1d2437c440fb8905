/*
 * Shows a chat's members as avatar cells, followed by up to two action cells, add and remove, each
 * of which a constructor flag can hide. getItemCount adds one for each shown action to the member
 * count, and getItemViewType puts the actions at the end, so member positions line up with mList
 * indexes. Each member is an Object[] pair: the uid, then an Object[] of name, avatar Bitmap and
 * an optional Boolean that shows the status label. Taps go to Callbacks as onAddClick,
 * onRemoveClick, or onMemberClick with the uid.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * 会话成员信息Adapter
 *
 */

public class ChatMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MEMBER = 1;
    private static final int TYPE_ADD = 2;
    private static final int TYPE_REMOVE = 3;

    /**
     * Each entry is {uid String, Object[] {name String, Bitmap or null, optional Boolean}}. bind
     * and removeMembers cast to these types.
     */
    private List<Object[]> mList;
    private Callbacks mCallbacks;

    private boolean isHideAdd;
    private boolean isHideRemove;

    public ChatMembersAdapter(boolean hideAdd, boolean hideRemove, Callbacks callbacks) {
        mList = new ArrayList<>();
        mCallbacks = callbacks;
        isHideAdd = hideAdd;
        isHideRemove = hideRemove;
    }

    @Override
    public int getItemViewType(int position) {
        // 隐藏添加
        if (isHideAdd){
            // Add hidden: the last cell is remove if remove is shown. With both hidden, every cell
            // is a member.
            return !isHideRemove && position == getItemCount() - 1 ? TYPE_REMOVE : TYPE_MEMBER;
        }
        // 隐藏删除
        if (isHideRemove){
            return position == getItemCount() - 1 ? TYPE_ADD : TYPE_MEMBER;
        }
        // Both shown: with 3 members the count is 5, so position 3 is add and position 4 is
        // remove.
        return position == getItemCount() - 2 ? TYPE_ADD : (position == getItemCount() - 1 ?
                TYPE_REMOVE : TYPE_MEMBER);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType){
            case TYPE_ADD:
                viewHolder = AddViewHolder.newInstance(parent, mCallbacks);
                break;
            case TYPE_REMOVE:
                viewHolder = RemoveViewHolder.newInstance(parent, mCallbacks);
                break;
            default:
                viewHolder = AvatarViewHolder.newInstance(parent, mCallbacks);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType){
            case TYPE_ADD:
                AddViewHolder add = (AddViewHolder) holder;
                add.bind();
                break;
            case TYPE_REMOVE:
                RemoveViewHolder remove = (RemoveViewHolder) holder;
                remove.bind();
                break;
            default:
                AvatarViewHolder avatar = (AvatarViewHolder) holder;
                // Member positions index mList directly. This holds because action cells only take
                // positions at or after mList.size().
                avatar.bind(mList.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        int count = mList.size();
        // 添加设置
        if (!isHideAdd){
            count++;
        }
        // 删除设置
        if (!isHideRemove){
            count++;
        }
        return count;
    }

    /**
     *
     * 添加数据
     *
     * @param info 集合
     */
    public void addData(List<Object[]> info){
        mList.addAll(info);
        // Appends and rebinds everything, since the trailing action cells move with each added
        // member.
        notifyDataSetChanged();
    }

    /**
     *
     * 设置新的数据
     *
     * @param info 集合
     */
    public void setData(List<Object[]> info) {
        mList.clear();
        mList.addAll(info);
        notifyDataSetChanged();
    }

    /**
     *
     * 获取数据
     *
     * @return 集合
     */
    public List<Object[]> getMembers(){
        // Returns the live list, not a copy. Changes made through it are not reported to the
        // RecyclerView until a notify method runs.
        return mList;
    }

    /**
     *
     * 删除数据
     *
     * @param delete 被删除的用户集合
     */
    public void removeMembers(String[] delete){
        // Removes every entry whose uid equals any of the given uids. The iterator lets the loop
        // delete while walking, and the inner break stops checking an entry after its first match.
        int count = mList.size();
        Iterator<Object[]> it = mList.iterator();
        while(it.hasNext()){
            Object[] item = it.next();
            for (String uid : delete) {
                if (TextUtils.equals((String) item[0], uid)) {
                    it.remove();
                    break;
                }
            }
        }
        // Rebinds only when at least one entry was removed, so a call that names no current member
        // causes no redraw.
        if (count != mList.size()){
            notifyDataSetChanged();
        }
    }

    private static class AvatarViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView name;
        private final TextView status;
        private final Callbacks mCallbacks;

        private static AvatarViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context mContext = parent.getContext();
            View v = FixCoreView.getScaledLayout(mContext, R.layout.item_chat_members, parent);
            return new AvatarViewHolder(v, callbacks);
        }

        private AvatarViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            avatar = (ImageView)itemView.findViewById(R.id.iv_avatar);
            name = (TextView)itemView.findViewById(R.id.tv_name);
            status = (TextView)itemView.findViewById(R.id.tv_status);
        }

        private void bind(Object[] object) {
            final String uid = (String) object[0];
            Object[] value = (Object[]) object[1];
            // The status label shows only when a third value exists and is Boolean.TRUE. A null or
            // false value, or a two-element array, hides it.
            status.setVisibility(value.length > 2 && Boolean.TRUE.equals(value[2]) ? View.VISIBLE : View.GONE);
            name.setText((String) value[0]);
            final Bitmap bmp = (Bitmap) value[1];
            if (bmp != null){
                avatar.setImageBitmap(bmp);
            } else {
                // Recycled holders need the default avatar set explicitly when a member has no
                // bitmap.
                avatar.setImageResource(R.drawable.default_avatar_40dp);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.onMemberClick(uid);
                }
            });
        }
    }

    private static class AddViewHolder extends RecyclerView.ViewHolder {
        private final ImageView add;
        private final Callbacks mCallbacks;

        private static AddViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context mContext = parent.getContext();
            View v = FixCoreView.getScaledLayout(mContext, R.layout.item_chat_members_add, parent);
            return new AddViewHolder(v, callbacks);
        }

        private AddViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            add = (ImageView)itemView.findViewById(R.id.iv_add);
        }
        private void bind(){
            // The listener sits on the image view, not the whole cell, so only the icon reacts to
            // taps.
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.onAddClick();
                }
            });
        }
    }

    private static class RemoveViewHolder extends RecyclerView.ViewHolder {
        private final ImageView add;
        private final Callbacks mCallbacks;

        private static RemoveViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context mContext = parent.getContext();
            // Reuses the add cell's layout and swaps its image in the constructor, so the remove
            // cell looks like the add cell apart from the icon.
            View v = FixCoreView.getScaledLayout(mContext, R.layout.item_chat_members_add, parent);
            return new RemoveViewHolder(v, callbacks);
        }

        private RemoveViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            add = (ImageView)itemView.findViewById(R.id.iv_add);
            add.setImageResource(R.drawable.chat_detail_remove);
        }

        private void bind(){
            // As with the add cell, only the icon takes taps.
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.onRemoveClick();
                }
            });
        }
    }

    /**
     * onMemberClick receives the uid from the first element of the member entry.
     */
    public interface Callbacks {
        void onAddClick();
        void onRemoveClick();
        void onMemberClick(String uid);
    }
}
