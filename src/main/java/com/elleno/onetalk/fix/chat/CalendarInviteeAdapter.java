/*
 * Shows one list of invitees built from two parts: fixed entries set through setData come first,
 * and entries appended through addEditData follow them. Both row kinds inflate the same actor
 * layout. The first kind shows a selected mark or hides it depending on the adapter's edit flag,
 * and the second kind adds a delete control. A row click reports the actor id, and a delete click
 * reports the adapter position, which the caller passes back to removeData.
 */
package com.elleno.onetalk.fix.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;

import java.util.ArrayList;
import java.util.List;

public class CalendarInviteeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_READABLE = 1;
    private static final int TYPE_EDITABLE = 2;

    /**
     * Fixed entries, which occupy adapter positions 0 to mList.size() - 1.
     */
    private List<ActorInfo> mList;
    /**
     * Appended entries, which occupy the positions after the fixed ones.
     */
    private List<ActorInfo> mEditList;
    private boolean isEdit;
    /**
     * Receives row clicks and delete requests from both holder kinds.
     */
    private Callbacks mCallbacks;

    public CalendarInviteeAdapter(boolean isEdit, Callbacks callbacks) {
        this.isEdit = isEdit;
        this.mCallbacks = callbacks;
        this.mList = new ArrayList<>();
        this.mEditList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        return position < mList.size() ? TYPE_READABLE : TYPE_EDITABLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case TYPE_READABLE:
                return ViewHolder.newInstance(viewGroup, isEdit, mCallbacks);
            case TYPE_EDITABLE:
                return EditViewHolder.newInstance(viewGroup, mCallbacks);
            default:
                    break;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = getItemViewType(i);
        switch (viewType) {
            case TYPE_READABLE:
                ((ViewHolder) viewHolder).bind(mList.get(i));
                break;
            // Position 4 in that example binds mEditList.get(4 - 3), the second appended entry.
            case TYPE_EDITABLE:
                ((EditViewHolder) viewHolder).bind(mEditList.get(i - mList.size()));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size() + mEditList.size();
    }

    /**
     * Copies the caller's items into the fixed list, replacing its previous contents, and keeps
     * the appended entries.
     */
    public void setData(List<ActorInfo> list) {
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addEditData(List<ActorInfo> list) {
        mEditList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Takes an adapter position, not an index into mEditList, and subtracts the fixed count, so it
     * applies only to editable rows.
     */
    public void removeData(int pos) {
        mEditList.remove(pos - mList.size());
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made through it do not notify the adapter.
     */
    public List<ActorInfo> getData() {
        return mList;
    }

    public List<ActorInfo> getEditData() {
        return mEditList;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final ImageView delete;
        private final Callbacks mCallbacks;

        private static ViewHolder newInstance(final ViewGroup viewGroup, boolean isEdit, Callbacks callbacks) {
            View view = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_calendar_actor, viewGroup);
            return new ViewHolder(view, isEdit, callbacks);
        }

        private ViewHolder(View itemView, boolean isEdit, Callbacks callbacks) {
            super(itemView);
            this.mCallbacks = callbacks;
            this.delete = itemView.findViewById(R.id.iv_delete);
            this.name = itemView.findViewById(R.id.tv_name);
            // In edit mode the icon shows a selected mark; otherwise the icon is hidden and the
            // row gets a left padding instead.
            if (isEdit) {
                delete.setImageResource(R.drawable.cal_selected);
            } else {
                delete.setVisibility(View.GONE);
                itemView.setPadding(itemView.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_horizontal), 0, 0, 0);
            }
        }

        private void bind(final ActorInfo actorInfo) {
            name.setText(actorInfo.getActorName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onPersonClick(actorInfo.getActorId());
                }
            });
        }
    }

    private static class EditViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ImageView delete;
        private final Callbacks mCallbacks;


        private static EditViewHolder newInstance(final ViewGroup viewGroup, Callbacks callbacks) {
            View view = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_calendar_actor, viewGroup);
            return new EditViewHolder(view, callbacks);
        }

        private EditViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            this.mCallbacks = callbacks;
            this.name = itemView.findViewById(R.id.tv_name);
            this.delete = itemView.findViewById(R.id.iv_delete);

        }

        private void bind(final ActorInfo actorInfo) {
            name.setText(actorInfo.getActorName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onPersonClick(actorInfo.getActorId());
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because rows shift after removals; -1
                    // means the holder no longer has a position, and the click is ignored.
                    int adapterPosition = getAdapterPosition();
                    if (adapterPosition != -1) {
                        mCallbacks.onInviteeDelete(adapterPosition);
                    }
                }
            });
        }
    }

    public interface Callbacks {
        void onPersonClick(String actorId);
        void onInviteeDelete(int position);
    }



}
