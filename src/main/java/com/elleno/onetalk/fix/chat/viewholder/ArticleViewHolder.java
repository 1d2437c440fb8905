/*
 * Binds a single-article chat message to a recycled row: title, description, a Glide cover image,
 * and a row tap that opens a news item or a plain URL through the adapter callbacks. In selection
 * mode it lazily inflates a check box that reports taps by adapter position. Every bind resets
 * each per-message view and ends by installing the shared long-press handler from
 * BaseChatViewHolder.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.util.JsonModal;

public class ArticleViewHolder extends RecyclerView.ViewHolder {
    private final ChatContentAdapter.Callbacks mCallbacks;

    private final ImageView mIvCover;
    private final TextView mTvTitle;
    private final TextView mTvDesc;

    /**
     * Null until the first bind in selection mode inflates the stub; after that it is only shown
     * or hidden.
     */
    private ImageView check;

    public static ArticleViewHolder newInstance(ViewGroup parent, ChatContentAdapter.Callbacks callbacks) {
        View view = FixCoreView.getScaledLayout(parent.getContext(), R.layout.item_chat_article, parent);
        return new ArticleViewHolder(view, callbacks);
    }

    private ArticleViewHolder(View itemView, ChatContentAdapter.Callbacks callbacks) {
        super(itemView);
        this.mCallbacks = callbacks;
        mIvCover = itemView.findViewById(R.id.iv_cover);
        mTvTitle = itemView.findViewById(R.id.tv_title);
        mTvDesc = itemView.findViewById(R.id.tv_desc);
    }

    public void bind(final ChatInfo chatInfo, final CoreActivity main, boolean isSelecting, boolean isSelected) {
        if (isSelecting) {
            // Once the stub has been inflated its id no longer resolves, so looking up the check
            // box first is what stops a second inflate on later binds.
            check = itemView.findViewById(R.id.iv_check_box);
            if (check == null) {
                ViewStub stub = itemView.findViewById(R.id.vs_check_box);
                stub.inflate();
                check = itemView.findViewById(R.id.iv_check_box);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at tap time rather than captured at bind, so the position stays
                        // current after inserts or removals; a negative value means the holder has
                        // no position and the tap is dropped.
                        int position = getAdapterPosition();
                        if (position >= 0) {
                            mCallbacks.onSelectClick(position);
                        }
                    }
                });
            }
            check.setVisibility(View.VISIBLE);
            check.setImageResource(isSelected ? R.drawable.check_on : R.drawable.check_off);
        } else {
            if (check != null) {
                check.setVisibility(View.GONE);
            }
        }

        final JsonModal extras = chatInfo.getExtras();
        mTvTitle.setText(chatInfo.getTitle());
        mTvDesc.setText(chatInfo.getContent());
        if (extras != null) {
            String imgurl = extras.optString("picurl");
            // A relative picture path gets the CDN base: picurl "/a.jpg" becomes cdnUrl +
            // "/v1/imgs/m/a.jpg". Values starting with "http", https included, load unchanged.
            if (imgurl != null && !imgurl.startsWith("http")) {
                CoreInfo info = main.getSetting();
                imgurl = info.getCdnUrl() + "/v1/imgs/m" + imgurl;
            }
            Glide.with(main).load(imgurl).dontAnimate().into(mIvCover);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转到文章详情页
                    String pgid = extras.optString("id");
                    // The keys are read when the row is tapped. With no "id" the tap goes to the
                    // URL callback with the message cid; otherwise the id and title open the news
                    // item.
                    if (pgid == null) {
                        String url = extras.optString("url");
                        mCallbacks.onUrlClick(chatInfo.getCid(), url);
                    } else {
                        mCallbacks.onNewsClick(pgid, chatInfo.getTitle());
                    }
                }
            });

        } else {
            // Without extras the recycled row must not keep the previous message's cover or click.
            Glide.with(main).load((String) null).dontAnimate().into(mIvCover);
            itemView.setOnClickListener(null);
        }

        // Re-registered on every bind so the touch listener captures this message and selection
        // flag.
        BaseChatViewHolder.registerLongClickEvent(itemView, chatInfo, mCallbacks, isSelecting);
    }
}
