/*
 * Binds a multi-article chat message: a headline with a cover image and row tap, plus a nested
 * RecyclerView that lists the remaining articles. Each nested entry opens a news item by id or
 * falls back to its URL. Nested lists in all these holders share one view pool from the caller.
 * Selection mode lazily inflates a check box reporting taps by adapter position. Each bind clears
 * the nested list whenever no article data is present, because holders are recycled across
 * messages.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ArticleInfo;
import com.elleno.onetalk.fix.chat.ArticleListAdapter;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.util.JsonModal;

import java.util.List;

public class ArticlesViewHolder extends RecyclerView.ViewHolder {
    private final ChatContentAdapter.Callbacks mCallbacks;

    private final ImageView mIvCover;
    private final TextView mTvTitle;
    private final ArticleListAdapter mArticleListAdapter;

    /**
     * Null until selection mode first inflates the check box stub; reused afterwards.
     */
    private ImageView check;

    public static ArticlesViewHolder newInstance(ViewGroup parent, RecyclerView.RecycledViewPool recycledPool,
                                                 ChatContentAdapter.Callbacks callbacks) {
        View view = FixCoreView.getScaledLayout(parent.getContext(), R.layout.item_chat_articles, parent);
        return new ArticlesViewHolder(view, recycledPool, callbacks);
    }

    private ArticlesViewHolder(View itemView, RecyclerView.RecycledViewPool recycledPool,
                               ChatContentAdapter.Callbacks callbacks) {
        super(itemView);
        this.mCallbacks = callbacks;
        mIvCover = itemView.findViewById(R.id.iv_cover);
        mTvTitle = itemView.findViewById(R.id.tv_title);
        RecyclerView recyclerView = itemView.findViewById(R.id.rv_articles);
        // Sharing the caller's pool lets nested article rows be reused across different messages
        // instead of being inflated separately for each list.
        recyclerView.setRecycledViewPool(recycledPool);
        // 1 = vertical orientation
        recyclerView.addItemDecoration(new ItemDividerDecoration(itemView.getContext(), 1));

        // Created once per holder; later binds only replace its data and item listener.
        mArticleListAdapter = new ArticleListAdapter();
        recyclerView.setAdapter(mArticleListAdapter);
    }

    public void bind(final ChatInfo chatInfo, final CoreActivity main, boolean isSelecting, boolean isSelected) {
        if (isSelecting) {
            // Once inflated, the stub id no longer resolves, so this lookup keeps the stub from
            // being inflated twice.
            check = itemView.findViewById(R.id.iv_check_box);
            if (check == null) {
                ViewStub stub = itemView.findViewById(R.id.vs_check_box);
                stub.inflate();
                check = itemView.findViewById(R.id.iv_check_box);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resolved at tap time so the position is correct after list changes; a
                        // negative position (holder not bound to an item) is ignored.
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
        if (extras != null) {
            String imgurl = extras.optString("picurl");
            // A path not starting with "http" is prefixed, e.g. "/c.png" becomes cdnUrl +
            // "/v1/imgs/m/c.png"; https URLs also pass unchanged.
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
                    // Evaluated when tapped, from the extras captured at bind: with no "id" the
                    // tap goes to the URL callback with the message cid, otherwise it goes to the
                    // news callback.
                    if (pgid == null) {
                        String url = extras.optString("url");
                        mCallbacks.onUrlClick(chatInfo.getCid(), url);
                    } else {
                        mCallbacks.onNewsClick(pgid, chatInfo.getTitle());
                    }
                }
            });

            // The nested list is filled only when "articles" is present; the other branches set
            // null data so a recycled holder shows no entries from an earlier message.
            if (extras.asModal("articles") != null) {
                List<ArticleInfo> articles = (List<ArticleInfo>) extras.toList(ArticleInfo.class);
                mArticleListAdapter.setNewData(articles);
                // Replaced on each bind so the listener uses this message's cid. A null item at
                // the tapped position ends the tap without a callback.
                mArticleListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        ArticleInfo articleInfo = (ArticleInfo) adapter.getItem(position);
                        if (articleInfo == null) {
                            return;
                        }
                        // Same rule as the headline tap: without an id the article's own URL is
                        // opened, tagged with the parent message cid.
                        if (articleInfo.getId() == null) {
                            String url = articleInfo.getUrl();
                            mCallbacks.onUrlClick(chatInfo.getCid(), url);
                        } else {
                            mCallbacks.onNewsClick(articleInfo.getId(), articleInfo.getTitle());
                        }
                    }
                });
                // Runs only when asModal found "articles". The headline tap reads "id" and "url"
                // from extras later, so it sees extras as this call leaves them.
                extras.pop();
            } else {
                mArticleListAdapter.setNewData(null);
            }
        } else {
            // Without extras the recycled row must not keep the previous message's cover, list or click.
            Glide.with(main).load((String) null).dontAnimate().into(mIvCover);
            itemView.setOnClickListener(null);
            mArticleListAdapter.setNewData(null);
        }

        BaseChatViewHolder.registerLongClickEvent(itemView, chatInfo, mCallbacks, isSelecting);
    }
}
