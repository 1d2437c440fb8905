/*
 * Shows an outgoing image message as a bubble preview, with a name row as fallback when no bitmap
 * is ready. bind chooses the url to display from the extras, shows a cached bitmap at once, or
 * starts a ChatImageTask keyed by this holder's item id. onViewRecycled cancels that task and
 * restores the name row, so each bind begins from the same view state.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.BubbleImageView;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.fix.ViewRecycled;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatImageTask;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

public class ImageSendViewHolder extends BaseSendViewHolder implements ViewRecycled {
    private final View llName;
    private final TextView name;
    private final BubbleImageView preview;

    /**
     * Holds the load started by the latest bind; onViewRecycled cancels it and sets it back to
     * null.
     */
    private ChatImageTask mTask;

    public static ImageSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new ImageSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_img_send), isShowNickname, callbacks);
    }

    private ImageSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        this.llName = itemView.findViewById(R.id.ll_name);
        this.name = (TextView)itemView.findViewById(R.id.tv_name);
        this.preview = (BubbleImageView) itemView.findViewById(R.id.iv_preview);
    }

    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final CoreActivity main, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        final JsonModal extra = info.getExtras();
        // A message without extras returns before any listener or long-click is set here.
        if(extra == null) {return;}
        // The tap handler requires a non-empty url; s_url and size are read at tap time and passed
        // along as given.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bigUrl = extra.optString("url");
                if(TextUtils.isEmpty(bigUrl)) { return; }
                String url = extra.optString("s_url");
                long size = extra.optLong("size");
                callbacks.onImageClick(bigUrl, url, size);
            }
        };
        // The small url is preferred and the full url is used when it is empty. A set but uncached
        // s_url is swapped for url when url is in the memory cache or CdnUploadTask reports a
        // cache path. For example, uncached s_url with cached url gives url, and neither cached
        // keeps s_url.
        String imgUrl = extra.optString("s_url");
        if(TextUtils.isEmpty(imgUrl)) {
            imgUrl = extra.optString("url");
            if(TextUtils.isEmpty(imgUrl)) { //未找到有效连接
                name.setText(info.getContent());
                llName.setOnClickListener(listener);
                registerLongClickEvent(llName, info, isSelecting);
                return;
            }
        } else if(!ImageCacheManager.contains(imgUrl)) {
            String url = extra.getString("url");
            if(ImageCacheManager.contains(url) || CdnUploadTask.hasCachePath(main, url)) {
                imgUrl = url;
            }
        }
        // The preview gets the tap and long-press for every message that has a url.
        preview.setOnClickListener(listener);
        registerLongClickEvent(preview, info, isSelecting);
        Bitmap bitmap = ImageCacheManager.getBitmapFromCache(imgUrl);
        if(bitmap != null) {
            preview.setImageBitmap(bitmap);
            preview.setVisibility(View.VISIBLE);
            llName.setVisibility(View.GONE);
        } else if(info.getStatus()!=-1 && ImageCacheManager.isNotLock(imgUrl)) {
            registerLongClickEvent(llName, info, isSelecting);
            // The callbacks and item id go to the task, not this holder, so the finished load is
            // routed through the callbacks.
            mTask = new ChatImageTask(callbacks, getItemId());
            mTask.execute(main, imgUrl);
        }
    }

    @Override
    public void onViewRecycled() {
        if(mTask!=null) {
            // Cancelling without interrupt and clearing the field keeps cancel from being called
            // twice on one task.
            mTask.cancel(false);
            mTask = null;
        }
        // Switching back to the name row undoes the only visibility change bind makes, which is
        // showing the preview for a cached bitmap.
        if(preview.getVisibility()==View.VISIBLE) {
            preview.setVisibility(View.GONE);
            llName.setVisibility(View.VISIBLE);
        }
    }
}
