/*
 * Binds an incoming video message, showing either a name row or a preview image with a video
 * marker. bind uses the name row when the status is not positive or there is no preview url.
 * Otherwise it shows a cached preview at once or starts a ChatImageTask to fetch one. The task is
 * kept so onViewRecycled can cancel it and switch the row back to the name view before the holder
 * is reused.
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

public class VideoReceiveViewHolder extends BaseReceiveViewHolder implements ViewRecycled {

    public static VideoReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                                  ChatContentAdapter.Callbacks callbacks) {
        return new VideoReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_video_receive),
                isShowNickname, callbacks);
    }

    private final View llName;
    private final TextView name;
    private final BubbleImageView preview;

    private VideoReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        llName = itemView.findViewById(R.id.ll_name);
        name = itemView.findViewById(R.id.tv_name);
        preview = itemView.findViewById(R.id.iv_preview);
    }

    /**
     * The preview load started by the latest bind, or null; it is cancelled and cleared when the
     * view is recycled.
     */
    private ChatImageTask mTask;
    /**
     * Not an override of the base bind: it takes the activity as an extra argument, which is
     * passed on to the image task.
     */
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, CoreActivity main,
                     final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonModal extras = info.getExtras();
                if (extras == null) {
                    return;
                }
                String url = extras.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    callbacks.onVideoClick(url);
                }
            }
        };

        name.setText(info.getContent());

        // Messages with status 0 or below get only the name row, which opens the video on tap.
        if (info.getStatus() <= 0) {
            llName.setOnClickListener(clickListener);
            registerLongClickEvent(llName, info, isSelecting);
            return;
        }

        JsonModal extras = info.getExtras();
        // A non-empty preUrl can only come from non-null extras, so extras.optInt below always
        // runs with extras set.
        String preUrl = extras != null ? extras.optString("s_url") : null;
        if (TextUtils.isEmpty(preUrl)) {
            llName.setOnClickListener(clickListener);
            registerLongClickEvent(llName, info, isSelecting);
            return;
        }

        preview.setText(info.getContent());
        preview.setInnerDrawable(R.drawable.chat_content_video);
        preview.setOnClickListener(clickListener);
        registerLongClickEvent(preview, info, isSelecting);

        // A cached bitmap replaces the name row with the preview straight away.
        Bitmap bitmap = ImageCacheManager.getBitmapFromCache(preUrl);
        if (bitmap != null) {
            preview.setImageBitmap(bitmap);
            preview.setVisibility(View.VISIBLE);
            llName.setVisibility(View.GONE);
        } else if (ImageCacheManager.isNotLock(preUrl)) {
            llName.setOnClickListener(clickListener);
            registerLongClickEvent(llName, info, isSelecting);
            mTask = new ChatImageTask(callbacks, getItemId());
            int rotation = extras.optInt("rotate");
            // The rotate extra is passed only when it is positive; 0 or a missing value uses the
            // two-argument execute.
            if (rotation > 0) {
                mTask.execute(main, preUrl, rotation);
            } else {
                mTask.execute(main, preUrl);
            }
        }
    }

    @Override
    public void onViewRecycled() {
        if (mTask != null) {
            // Dropping the reference means the next bind starts its own task rather than reusing
            // this one.
            mTask.cancel(false);
            mTask = null;
        }
        // Restores the default state, so a reused holder does not keep showing another message's
        // preview.
        if (preview.getVisibility() == View.VISIBLE) {
            preview.setVisibility(View.GONE);
            llName.setVisibility(View.VISIBLE);
        }
    }
}
