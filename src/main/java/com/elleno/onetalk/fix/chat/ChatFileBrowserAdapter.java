/*
 * Lists a chat's image and file messages for browsing; addListToStart puts new batches at the top.
 * A message's ctype picks its cell: 1 gives an image cell with a cached preview and its
 * modification time, and 2 gives a file cell that uses the content text as its name. Each holder
 * clears its tap listener on bind and sets a new one only when the message's extras hold a
 * non-empty url. As a result, taps reach Callbacks.onImageClick or onFileClick only for messages
 * that can be opened.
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

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ChatDateTime;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonColor;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 聊天文件浏览器Adapter
 *
 */

public class ChatFileBrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**图片*/
    private static final int TYPE_IMG = 2;
    /**文件*/
    private static final int TYPE_FILE = 1;

    private Callbacks mCallbacks;
    /**
     * Backing list in display order. Within this class only addListToStart changes it.
     */
    private List<ChatInfo> mList;

    public ChatFileBrowserAdapter(Callbacks callbacks){
        mCallbacks = callbacks;
        mList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // The mapping is crossed: ctype 1 gives TYPE_IMG (2) and ctype 2 gives TYPE_FILE (1). Any
        // other ctype falls back to the base adapter's view type.
        ChatInfo info = mList.get(position);
        if (info.getCtype() == 1){
            return TYPE_IMG;
        }
        if (info.getCtype() == 2){
            return TYPE_FILE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType){
            case TYPE_IMG:
                holder = ImgViewHolder.newInstance(parent, mCallbacks);
                break;
            case TYPE_FILE:
                holder = FileViewHolder.newInstance(parent, mCallbacks);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatInfo info = mList.get(position);
        // The type is recomputed from the same message, so the cast matches the holder that
        // onCreateViewHolder built for this type.
        switch (getItemViewType(position)){
            case TYPE_IMG:
                ImgViewHolder img = (ImgViewHolder) holder;
                img.bind(info);
                break;
            case TYPE_FILE:
                FileViewHolder file = (FileViewHolder) holder;
                file.bind(info);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void addListToStart(List<ChatInfo> infos){
        // Inserts before the existing rows and reports the exact range. For example, with 5 rows
        // and 3 new infos, the new rows take positions 0 to 2 and the old rows move to 3 to 7
        // without a full rebind.
        mList.addAll(0, infos);
        notifyItemRangeInserted(0, infos.size());
    }

    private static class ImgViewHolder extends RecyclerView.ViewHolder {

        private final ImageView preview;
        private final TextView modify;
        private final Callbacks mCallbacks;

        private static ImgViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context mContext = parent.getContext();
            View v = FixCoreView.getScaledLayout(mContext, R.layout.item_chat_browser_img, parent);
            return new ImgViewHolder(v, callbacks);
        }

        private ImgViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            preview = (ImageView)itemView.findViewById(R.id.iv_preview);
            modify = (TextView) itemView.findViewById(R.id.tv_modify);
            AppUtil.setBackgroundDrawable(itemView, new ButtonColor(0xFFFFFFFF));
        }

        private void bind(final ChatInfo msg){
            modify.setText(ChatDateTime.getNiceTime(msg.getModified()));
            // Holders are recycled, so the placeholder and a null listener are set first.
            // Otherwise an early return below would leave the previous message's picture and tap
            // action in place.
            preview.setImageResource(R.drawable.chat_content_img_receive);
            itemView.setOnClickListener(null);

            final JsonModal extra = msg.getExtras();
            if (extra == null) {
                return;
            }

            // Preview source order is the thumbnail s_url, then the full url. With neither, the
            // cell keeps the placeholder and ignores taps.
            String preUrl = extra.optString("s_url");
            if (TextUtils.isEmpty(preUrl)){
                // 如果没有缩略图，加载原图
                preUrl = extra.optString("url");
                if (TextUtils.isEmpty(preUrl)){
                    return;
                }
            } else {
                // 如果缩略图缓存没有加载，全尺寸url进行加载
                if (!ImageCacheManager.contains(preUrl)){
                    // When the thumbnail is not in ImageCacheManager but the full image is, either
                    // there or at a CdnUploadTask cache path, the full url is shown instead. This
                    // lets a picture appear without waiting for the thumbnail.
                    String fullUrl = extra.getString("url");
                    if (ImageCacheManager.contains(fullUrl)
                            || CdnUploadTask.hasCachePath(CoreActivity.getActivity(-1), fullUrl)) {
                        preUrl = fullUrl;
                    }
                }
            }
            // Only the memory cache is read here. On a miss the placeholder stays, and nothing in
            // this adapter starts a download.
            final Bitmap preBmp = ImageCacheManager.getBitmapFromCache(preUrl);
            if (preBmp != null){
                preview.setImageBitmap(preBmp);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time from the same extras. The thumbnail url is passed on even
                    // when empty, while an empty full url makes the tap do nothing.
                    String fullUrl = extra.optString("url");
                    if (!TextUtils.isEmpty(fullUrl)){
                        String smallUrl = extra.optString("s_url");
                        long size = extra.optLong("size");
                        mCallbacks.onImageClick(fullUrl, smallUrl, size);
                    }
                }
            });
        }

    }

    private static class FileViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView modify;
        private final Callbacks mCallbacks;

        private static FileViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context mContext = parent.getContext();
            View v = FixCoreView.getScaledLayout(mContext, R.layout.item_chat_browser_file, parent);
            return new FileViewHolder(v, callbacks);
        }

        private FileViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            name = (TextView) itemView.findViewById(R.id.tv_name);
            modify = (TextView) itemView.findViewById(R.id.tv_modify);

            AppUtil.setBackgroundDrawable(itemView, new ButtonColor(0xFFFFFFFF));
        }

        private void bind(final ChatInfo msg){
            // Name and time are set before the extras check, so every file cell shows them even
            // when it cannot be opened.
            name.setText(msg.getContent());
            modify.setText(ChatDateTime.getNiceTime(msg.getModified()));
            itemView.setOnClickListener(null);
            final JsonModal extras = msg.getExtras();
            if (extras == null){
                return;
            }

            // The url is captured at bind time. A file without one keeps the null listener set
            // above.
            final String url = extras.optString("url");
            if (TextUtils.isEmpty(url)){
                return;
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.onFileClick(url);
                }
            });
        }
    }

    /**
     * onImageClick gets the full url, the thumbnail url and the size from the extras; onFileClick
     * gets the file url.
     */
    public interface Callbacks {
        void onImageClick(String uri, String preUri, long size);
        void onFileClick(String url);
    }

}
