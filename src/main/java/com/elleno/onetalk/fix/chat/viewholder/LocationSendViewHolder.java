/*
 * Shows a sent location message as address text, a map preview image and a tappable panel. Each
 * bind resets the preview to a placeholder drawable. It then either shows a cached bitmap for the
 * extras' "url" or starts a ChatImageTask to load it. onViewRecycled cancels that task when the
 * row is reused, so binding and recycling share the mTask field.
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

public class LocationSendViewHolder extends BaseSendViewHolder implements ViewRecycled {

    private final View panel;
    private final TextView location;
    private final ImageView preview;

    public static LocationSendViewHolder newInstance(ViewGroup viewGroup, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        return new LocationSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_location_send), showNickname, callbacks);
    }

    private LocationSendViewHolder(View view, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        super(view, showNickname, callbacks);
        panel = view.findViewById(R.id.ll_location_panel);
        location = (TextView) view.findViewById(R.id.tv_location);
        preview = (ImageView) view.findViewById(R.id.iv_preview);
    }

    /**
     * The load started by the most recent bind, or null; it is kept only so onViewRecycled can
     * cancel it.
     */
    private ChatImageTask mTask;

    public void bind(ChatAdapter adapter, final ChatInfo info, CoreActivity main, boolean inSelectingMode, boolean isSelected) {
        super.bind(adapter, info, inSelectingMode, isSelected);
        location.setText(info.getContent());
        final JsonModal extra = info.getExtras();
        // The placeholder is set first so a reused holder never keeps the previous message's
        // bitmap when this message has no url or misses the cache.
        preview.setImageResource(R.drawable.chat_content_location_send);
        if (extra != null) {
            String url = extra.optString("url");
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitmap = ImageCacheManager.getBitmapFromCache(url);
                if (bitmap != null) {
                    preview.setImageBitmap(bitmap);
                    preview.setVisibility(View.VISIBLE);
                } else if (ImageCacheManager.isNotLock(url)) {
                    mTask = new ChatImageTask(callbacks, getItemId());
                    mTask.execute(main, url);
                }
            }
        }
        // A new listener is set on every bind and captures this bind's info and extras; without
        // extras a tap does nothing.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extra != null) callbacks.onLocationClick(info); // 位置
            }
        });
        registerLongClickEvent(panel, info, inSelectingMode);
    }

    @Override
    public void onViewRecycled() {
        if (mTask != null) {
            // Clearing the reference after cancel means a second recycle without a new bind does
            // nothing.
            mTask.cancel(false);
            mTask = null;
        }
    }

}
