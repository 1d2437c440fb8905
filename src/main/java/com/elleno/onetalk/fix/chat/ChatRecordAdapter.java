/*
 * Binds chat records into a RecyclerView, choosing a content layout for each record by its ctype
 * and inflating that layout inside a shared base row that holds the avatar, nickname and time
 * views. The constructor registers the type-to-layout pairs, and createBaseViewHolder wraps the
 * chosen layout. convert fills each row and hides the avatar when the record above comes from the
 * same source. Image records are read from a process-wide bitmap cache first, and otherwise loaded
 * through Glide, with relative paths joined to baseUrl. The three setters configure image size,
 * base URL and avatar cache, and they affect only rows bound after they are called.
 */
package com.elleno.onetalk.fix.chat;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.util.JsonModal;

import java.util.List;
import java.util.Locale;

public class ChatRecordAdapter extends BaseQuickAdapter<ChatInfo, BaseViewHolder> {
    /**
     * Upper bound in pixels for both width and height passed to Glide's override, so the 400
     * default decodes images no larger than 400 x 400.
     */
    private int imageMaxSize = 400;
    private String baseUrl;
    private BitmapCache mBitmapCache;

    public ChatRecordAdapter(List<ChatInfo> data) {
        super(data);
        setMultiTypeDelegate(new MultiTypeDelegate<ChatInfo>() {
            @Override
            protected int getItemType(ChatInfo entity) {
                return entity.getCtype();
            }
        });
        final MultiTypeDelegate<ChatInfo> delegate = getMultiTypeDelegate();
        // RECORD_TYPES and RECORD_LAYOUTS are walked as parallel arrays, so index i of one pairs
        // with index i of the other, and the loop length comes from RECORD_TYPES alone.
        for (int i = 0; i < ChatConfig.RECORD_TYPES.length; i++) {
            delegate.registerItemType(ChatConfig.RECORD_TYPES[i], ChatConfig.RECORD_LAYOUTS[i]);
        }
    }
    @Override
    protected BaseViewHolder createBaseViewHolder(ViewGroup parent, int layoutResId) {
        // An item type with no registered layout arrives here as -404 and is shown with the plain
        // text layout instead of failing to inflate.
        if (layoutResId == -404) {
            // 默认类型已转为负数
            layoutResId = R.layout.content_chat_record_text;
        }
        // The base row is inflated unattached so the RecyclerView can attach it itself, while the
        // content layout is attached into its container, so every type shares the avatar, nickname
        // and time views.
        View view = mLayoutInflater.inflate(R.layout.item_chat_record_base, parent, false );
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.container);
        mLayoutInflater.inflate(layoutResId, viewGroup, true);
        return createBaseViewHolder(view);
    }
    @Override
    protected void convert(BaseViewHolder helper, ChatInfo item) {
        // 是否重复的消息源
        boolean sameOrigin = false;
        // Position 0 has no record before it, so its avatar always shows.
        int position = helper.getAdapterPosition();
        if (position > 0) {
            ChatInfo prev = getItem(position - 1);
            if (prev != null) {
                // Origin is compared only when both records carry one, and otherwise the sender
                // uid decides; for example, two consecutive records from uid "u1" with no origin
                // hide the second avatar.
                if (prev.getOrigin() != null && item.getOrigin() != null) {
                    sameOrigin = TextUtils.equals(prev.getOrigin(), item.getOrigin());
                } else {
                    sameOrigin = TextUtils.equals(prev.getFrom_uid(), item.getFrom_uid());
                }
            }
        }

        if (sameOrigin) {
            helper.setVisible(R.id.iv_avatar, false);
        } else {
            helper.setVisible(R.id.iv_avatar, true);
            Bitmap avatar = null;
            if (mBitmapCache != null) {
                // The avatar key uses the same preference, origin when present and sender uid
                // otherwise; with no cache or no cached bitmap, the default avatar is shown.
                String originId = item.getOrigin() != null ? item.getOrigin() : item.getFrom_uid();
                avatar = mBitmapCache.getAvatar(originId, false);
            }
            if (avatar == null) {
                helper.setImageResource(R.id.iv_avatar, R.drawable.default_avatar_40dp);
            } else {
                helper.setImageBitmap(R.id.iv_avatar, avatar);
            }
        }

        // The time pattern prints the modified time's month, day, hour and minute in the device
        // locale as MM-dd HH:mm, and each %< reuses the same argument.
        helper.setText(R.id.tv_nickname, item.getChat_id())
                .setText(R.id.tv_time, String.format(Locale.getDefault(), "%tm-%<td %<tH:%<tM", item.getModified()))
                .addOnClickListener(R.id.content);

        JsonModal extras = item.getExtras();
        // The view type here is the ctype registered in the constructor; type 13 and any type
        // above 15 fall through to the default text.
        switch (helper.getItemViewType()) {
            case 0:
                helper.setText(R.id.tv_content, item.getContent());
                break;
            case 1:
                String imageUrl = null;
                if (extras != null) {
                    // The small-image URL "s_url" is preferred, and "url" is read only when
                    // optString gives null for it.
                    imageUrl = extras.optString("s_url");
                    if (imageUrl == null) {
                        imageUrl = extras.optString("url");
                    }
                }
                if (imageUrl == null) {
                    // 切换为默认图片
                    helper.setImageResource(R.id.content, R.drawable.cloud_file_image);
                    // Returning ends convert early, which skips nothing because the switch is its
                    // last step.
                    return;
                }

                // The cache is keyed by the URL exactly as stored in extras, before any base
                // prefix is added.
                if (ImageCacheManager.contains(imageUrl)) {
                    Bitmap bt = ImageCacheManager.getBitmapFromCache(imageUrl);
                    if(bt!=null){
                        helper.setImageBitmap(R.id.content, bt );
                        return;
                    }
                }

                // A value without a scheme separator is treated as relative; for example,
                // "files/a.png" becomes baseUrl + "files/a.png".
                if (imageUrl.indexOf("://") == -1) {
                    imageUrl = baseUrl + imageUrl;
                }
                // The default image is shown while loading and on error, and dontAnimate sets the
                // result without a transition.
                Glide.with(helper.itemView.getContext())
                        .load(imageUrl)
                        .dontAnimate()
                        .placeholder(R.drawable.cloud_file_image)
                        .error(R.drawable.cloud_file_image)
                        .override(imageMaxSize, imageMaxSize)
                        .into((ImageView) helper.getView(R.id.content));
                break;
            case 2:
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_file_receive)
                        .setText(R.id.tv_title, item.getContent());
                break;
            case 3:
                helper.setText(R.id.tv_title, item.getContent());
                break;
            case 4:
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_location_receive)
                        .setText(R.id.tv_title, item.getContent());
                break;
            case 5:
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_audio_receive)
                        .setText(R.id.tv_title, item.getContent());
                break;
            case 6:
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_calendar_receive)
                        .setText(R.id.tv_title, item.getContent());
                break;
            case 7:
                helper.setText(R.id.tv_title, item.getTitle())
                        .setText(R.id.tv_content, item.getContent());
                break;
            case 8:
                helper.setText(R.id.tv_title, "[任务]" + item.getTitle());
                break;
            case 9:
                helper.setText(R.id.tv_content, "[通话消息]");
                break;
            case 10:
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_video)
                        .setText(R.id.tv_title, "视频")
                        .setText(R.id.tv_content, item.getContent());
                break;
            case 11:
                helper.setText(R.id.tv_content, "[云盘分享]");
                break;
            case 12:
                helper.setText(R.id.tv_title, item.getTitle()).setText(R.id.tv_content, item.getContent());
                break;
            case 14:
            case 15:
                helper.setText(R.id.tv_title, "[图文]" + item.getTitle());
                break;
            default:
                helper.setText(R.id.tv_content, "暂不支持此消息");
                break;
        }


    }


    /**
     * Read on each image bind, so rows already on screen keep their old size until they are
     * rebound.
     */
    public void setImageMaxSize(int imageMaxSize) {
        this.imageMaxSize = imageMaxSize;
    }

    /**
     * Set this before image rows bind, because relative paths are joined to it as is.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Optional; without a cache, every shown avatar uses the default drawable.
     */
    public void setBitmapCache(BitmapCache value) {
        this.mBitmapCache = value;
    }
}
