/*
 * Shows an incoming image message as a bubble preview, falling back to a name row when no bitmap
 * is available. bind picks which url to show from the extras and uses a cached bitmap right away;
 * otherwise it starts a ChatImageTask that reports through the callbacks with this holder's item
 * id. onViewRecycled, reached through the ViewRecycled interface, cancels that task and switches
 * back to the name row. mTask therefore lives from a bind until the next recycle.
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

public class ImageReceiveViewHolder extends BaseReceiveViewHolder implements ViewRecycled {

    private final View llName;
    private final TextView name;
    private final BubbleImageView preview;

    /**
     * Set only when bind starts a load, and cleared by onViewRecycled.
     */
    private ChatImageTask mTask;

    public static ImageReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new ImageReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_img_receive), isShowNickname, callbacks);
    }

    private ImageReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        this.llName = itemView.findViewById(R.id.ll_name);
        this.name = (TextView)itemView.findViewById(R.id.tv_name);
        this.preview = (BubbleImageView) itemView.findViewById(R.id.iv_preview);
    }

    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final CoreActivity main, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        final JsonModal extra = info.getExtras();
        // Without extras the method returns before any listener or long-click is set here.
        if(extra == null) {return;}
        // A tap needs a non-empty url; the small url and size are read at tap time and passed
        // along with it.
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
        // Url choice prefers s_url and falls back to url when s_url is empty. If s_url is set but
        // not in the memory cache, url is used instead when it is cached in memory or has a
        // CdnUploadTask cache path. For example, an uncached s_url with a cached url gives url,
        // and both uncached keeps s_url.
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
        // From here on the preview takes the tap and long-press; the name row only gets a
        // long-press when a load starts.
        preview.setOnClickListener(listener);
        registerLongClickEvent(preview, info, isSelecting);
        Bitmap bitmap = ImageCacheManager.getBitmapFromCache(imgUrl);
        if(bitmap != null) {
            preview.setImageBitmap(bitmap);
            preview.setVisibility(View.VISIBLE);
            llName.setVisibility(View.GONE);
        } else if(ImageCacheManager.isNotLock(imgUrl)) {
            registerLongClickEvent(llName, info, isSelecting);
            // The task is given the callbacks and getItemId() rather than this holder, so any
            // result reaches the list through those callbacks.
            mTask = new ChatImageTask(callbacks, getItemId());
            mTask.execute(main, imgUrl);
        }
    }

    @Override
    public void onViewRecycled() {
        if(mTask!=null) {
            // The task is cancelled without an interrupt request. The reference is dropped so a
            // later recycle does not cancel it again.
            mTask.cancel(false);
            mTask = null;
        }
        // Restoring the name row means every bind starts from it; bind shows the preview again
        // only when a cached bitmap is found.
        if(this.preview.getVisibility()==View.VISIBLE) {
            this.preview.setVisibility(View.GONE);
            llName.setVisibility(View.VISIBLE);
        }
    }
}
