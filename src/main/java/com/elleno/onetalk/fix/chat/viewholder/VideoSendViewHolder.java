/*
 * Binds an outgoing video chat message to a row that shows either a text bubble with the message
 * content or an image bubble with a video overlay. bind picks the layout from the message status
 * and the "s_url" extra. It takes a cached thumbnail at once, or starts a ChatImageTask to fetch
 * one. Clicks on whichever view is active send the "url" extra to callbacks.onVideoClick.
 * onViewRecycled cancels any pending task and restores the text layout, so a reused row starts in
 * the state bind expects.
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
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

public class VideoSendViewHolder extends BaseSendViewHolder implements ViewRecycled {

    private final View llName;
    private final TextView name;
    private final BubbleImageView preview;

    /**
     * Inflates content_chat_video_send through the base class helper and wires it to the given
     * callbacks and nickname flag.
     */
    public static VideoSendViewHolder newInstance(ViewGroup parent, boolean isShowNickname,
                                                  ChatContentAdapter.Callbacks callbacks) {
        return new VideoSendViewHolder(getBaseView(parent, R.layout.content_chat_video_send),
                isShowNickname, callbacks);
    }

    private VideoSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        this.llName = itemView.findViewById(R.id.ll_name);
        this.name = (TextView) itemView.findViewById(R.id.tv_name);

        this.preview = (BubbleImageView) itemView.findViewById(R.id.iv_preview);
    }

    /**
     * Thumbnail load started by the latest bind, kept so onViewRecycled can cancel it; null when
     * no load has been started or after recycling.
     */
    private ChatImageTask mTask;

    /**
     * main is only used as the context handed to the image task; the selection flags go to the
     * base bind and to the long-click registration.
     */
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, CoreActivity main, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        // Extras are read at click time, so a message with no extras or an empty "url" ignores the
        // click.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonModal extras = info.getExtras();
                if (extras == null) return;
                String url = extras.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    callbacks.onVideoClick(url);
                }
            }
        };

        name.setText(info.getContent());

        // A status of zero or below keeps the text layout and never looks for a thumbnail.
        if (info.getStatus() <= 0) {
            llName.setOnClickListener(onClickListener);
            registerLongClickEvent(llName, info, isSelecting);
            return;
        }

        String imageUrl = null;
        JsonModal extras = info.getExtras();
        if (extras != null) {
            imageUrl = extras.optString("s_url");
        }
        // Without a thumbnail URL the message stays in the text layout, which gets the click and
        // long-click handlers.
        if (TextUtils.isEmpty(imageUrl)) {
            llName.setOnClickListener(onClickListener);
            registerLongClickEvent(llName, info, isSelecting);
            return;
        }

        // The preview is set up before the cache check, so it has its text, overlay and handlers
        // whichever branch follows.
        preview.setText(info.getContent());
        preview.setInnerDrawable(R.drawable.chat_content_video);
        preview.setOnClickListener(onClickListener);
        registerLongClickEvent(preview, info, isSelecting);

        Bitmap bitmap = ImageCacheManager.getBitmapFromCache(imageUrl);
        // Cache hit: the thumbnail replaces the text layout at once, and onViewRecycled later
        // undoes this swap.
        if (bitmap != null) {
            preview.setImageBitmap(bitmap);
            preview.setVisibility(View.VISIBLE);

            llName.setVisibility(View.GONE);
        } else if (ImageCacheManager.isNotLock(imageUrl)) {
            llName.setOnClickListener(onClickListener);
            registerLongClickEvent(llName, info, isSelecting);

            // extras cannot be null at this point, because imageUrl was read from it and is
            // non-empty.
            mTask = new ChatImageTask(callbacks, getItemId());
            // A positive "rotate" extra is passed to the task, while zero or a missing value uses
            // the two-argument call.
            int rotate = extras.optInt("rotate");
            if (rotate > 0) {
                mTask.execute(main, imageUrl, rotate);
            } else {
                mTask.execute(main, imageUrl);
            }
        }
    }

    @Override
    public void onViewRecycled() {
        if (mTask != null) {
            // Cancels with false as the interrupt argument and drops the reference, so a later
            // bind starts a fresh task.
            mTask.cancel(false);
            mTask = null;
        }
        // Reverses the cache-hit swap, so the next bind on this holder starts from the text
        // layout.
        if (preview.getVisibility() == View.VISIBLE) {
            preview.setVisibility(View.GONE);

            llName.setVisibility(View.VISIBLE);
        }
    }
}
