/*
 * Shows an incoming location message as text from the message content plus a preview image. The
 * image comes from the memory cache or from a ChatImageTask started by bind. Taps on the panel go
 * to the callbacks' onLocationClick, and the base class handles long-press. onViewRecycled cancels
 * any load the last bind started.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.fix.ViewRecycled;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatImageTask;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

public class LocationReceiveViewHolder extends BaseReceiveViewHolder implements ViewRecycled {
    private final View panel;
    private final TextView location;
    private final ImageView preview;

    /**
     * Non-null only between a bind that starts a load and the next recycle.
     */
    private ChatImageTask mTask;

    public static LocationReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new LocationReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_location_receive), isShowNickname, callbacks);
    }

    private LocationReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        this.panel = itemView.findViewById(R.id.ll_location_panel);
        this.location =  itemView.findViewById(R.id.tv_location);
        this.preview =  itemView.findViewById(R.id.iv_preview);
    }

    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final CoreActivity main, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        this.location.setText(info.getContent());
        // The default location image is set on every bind before any cache lookup, so a reused
        // holder does not keep the previous message's bitmap while a load is pending.
        preview.setImageResource(R.drawable.chat_content_location_receive);
        final JsonModal extra = info.getExtras();
        if(extra != null) {
            // An empty or missing url starts no load and leaves the layout's placeholder.
            String imgUrl = extra.optString("url");
            if(!TextUtils.isEmpty(imgUrl)) {
                Bitmap bitmap = ImageCacheManager.getBitmapFromCache(imgUrl);
                if(bitmap != null) {
                    preview.setImageBitmap(bitmap);
                    preview.setVisibility(View.VISIBLE);
                } else if(ImageCacheManager.isNotLock(imgUrl)) {
                    // The task receives the callbacks and this holder's item id, so its result
                    // comes back through the callbacks rather than to this view.
                    mTask = new ChatImageTask(callbacks, getItemId());
                    mTask.execute(main, imgUrl);
                }
            }
        }
        // The listener is set even without extras, and then a tap does nothing, while long-press
        // still works.
        this.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(extra != null) {
                    callbacks.onLocationClick(info);
                }
            }
        });
        registerLongClickEvent(this.panel, info, isSelecting);
    }

    @Override
    public void onViewRecycled() {
        // Only the task is cancelled here; visibility is not reset, since bind resets the preview
        // image itself each time.
        if(mTask!=null) {
            mTask.cancel(false);
            mTask = null;
        }
    }
}
