/*
 * Binds article entries to a row with a title and a cover image, turning relative picture paths
 * into CDN URLs before Glide loads them.
 */
package com.elleno.onetalk.fix.chat;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;

public class ArticleListAdapter extends BaseQuickAdapter<ArticleInfo, BaseViewHolder> {

    public ArticleListAdapter() {
        super(R.layout.item_chat_articles_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, ArticleInfo item) {
        String imgUrl = item.getPicurl();
        // A path such as "/a.png" becomes the CDN base plus "/v1/imgs/m/a.png", while null or
        // http-prefixed values are used as given.
        if (imgUrl != null && !imgUrl.startsWith("http")) {
            CoreInfo config = (CoreInfo) CoreActivity.getActivity(0).getSetting();
            imgUrl = config.getCdnUrl() + "/v1/imgs/m" + imgUrl;        // --- 从第一个页面设置获取config
        }
        // Cover visibility follows whether the final URL is empty.
        helper.setText(R.id.tv_title, item.getTitle())
                .setGone(R.id.iv_cover, !TextUtils.isEmpty(imgUrl));
        Glide.with(helper.itemView.getContext())
                .load(imgUrl)
                .dontAnimate()
                .into((ImageView) helper.getView(R.id.iv_cover));
    }
}
