// Stand-in for Matisse (com.zhihu.matisse, the modified copy the app calls): the pages of the preview, one per
// medium: an image, or a video with a play button (played through the activity's callback).
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {
    public interface OnPlayListener {
        void onPlay(VideoView video, Item item);
    }

    private final List<Item> mItems = new ArrayList<>();
    private final OnPlayListener mListener;

    public PreviewPagerAdapter(OnPlayListener listener) {
        mListener = listener;
    }

    public Item getMediaItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    public void addAll(List<Item> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /** Puts newItem in oldItem's place and redraws it. */
    public void updateItem(Item oldItem, Item newItem) {
        int index = mItems.indexOf(oldItem);
        if (index < 0) return;
        mItems.set(index, newItem);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Item item = mItems.get(position);
        Context context = container.getContext();
        FrameLayout page = new FrameLayout(context);
        page.setBackgroundColor(Color.BLACK);
        if (item.isVideo()) {
            final VideoView video = new VideoView(context);
            page.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            final TextView play = new TextView(context);
            play.setText("▶");
            play.setTextSize(48);
            play.setTextColor(Color.WHITE);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play.setVisibility(View.GONE);
                    if (mListener != null) mListener.onPlay(video, item);
                }
            });
            page.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Images load through Glide directly and cannot be zoomed; Matisse's own pages are
            // fragments that load through the spec's image engine and let the image be zoomed.
            Glide.with(context).load(item.uri).into(image);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
