/*
 * Image viewer that inserts itself into a FixCoreView container, pages through a list of file
 * paths, and offers a back button and an optional save button. show stores the list and styling,
 * then initView rebuilds all children and attaches this view on top. refresh swaps the list and
 * forces every page to be rebuilt. Each page is a disabled Button; Glide fills its background with
 * the image once the file exists, and until then it shows a loading label.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.AuxiZoomPage;

import java.io.File;
import java.util.List;

public class ImageViewPager extends RelativeLayout {
    private List<String> images;
    private ViewGroup mViewGroup;
    private ImageAdapter mViewPagerAdp;
    private int bgColor;
    private FixCoreView core;
    private boolean needSave;

    public ImageViewPager(Context context) {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show(ViewGroup viewGroup, List<String> images) {
        mViewGroup = viewGroup;
        this.images = images;
        this.bgColor = Color.parseColor("#000000");
        this.needSave = true;
        // The container must be a FixCoreView: the cast throws otherwise, and all scaled sizes
        // come from it.
        core = (FixCoreView) mViewGroup;
        initView();
    }

    public void show(ViewGroup viewGroup, List<String> images, int bgColor, boolean needSave) {
        mViewGroup = viewGroup;
        this.images = images;
        this.bgColor = bgColor;
        this.needSave = needSave;
        core = (FixCoreView) viewGroup;
        initView();
    }

    public void hide() {
        mViewGroup.removeView(this);
    }

    /**
     * Requires an earlier show, since the adapter is created in initView.
     */
    public void refresh(List<String> images) {
        this.images = images;
        mViewPagerAdp.notifyDataSetChanged();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        //防止重复初始化
        removeAllViews();

        //设置布局参数，默认撑满全屏
        FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        //覆盖在指定viewGroup上方
        mViewGroup.addView(this, 0, mainLp);

        //设置ViewPager
        final ViewPager viewPager = new ViewPager(mViewGroup.getContext());
        // The tags make the pager and the buttons findable with findViewWithTag.
        viewPager.setTag("page_view");

        //设置适配器
        mViewPagerAdp = new ImageAdapter();
        viewPager.setAdapter(mViewPagerAdp);

        RelativeLayout.LayoutParams vpLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Leaves 44 scaled units above and below the pager, so the bottom-aligned buttons sit
        // outside it, and 10 on either side.
        int margin = core.getScaledSize(44);
        int margin2 = core.getScaledSize(10);

        vpLp.setMargins(margin2, margin, margin2, margin);
        viewPager.setLayoutParams(vpLp);

        viewPager.setCurrentItem(0);

        /**
         * 添加返回按钮
         */
        ImageView ivBack = new ImageView(mViewGroup.getContext());
        ivBack.setImageResource(R.drawable.zoom_back);

        int size = core.getScaledSize(32);
        int marginL = core.getScaledSize(12);
        RelativeLayout.LayoutParams ivBackLp = new RelativeLayout.LayoutParams(size, size);
        ivBackLp.leftMargin = marginL;
        ivBackLp.bottomMargin = marginL;

        // setMargins overwrites all four margins, so the back button ends with the scaled 10 on
        // every side; the same holds for the save button below.
        int margin3 = core.getScaledSize(10);
        ivBackLp.setMargins(margin3, margin3, margin3, margin3);
        ivBackLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ivBackLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ivBack.setLayoutParams(ivBackLp);
        ivBack.setTag("back_view");
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewGroup.removeView(ImageViewPager.this);
            }
        });
        /**
         * 添加保存按钮
         */
        ImageView ivDownload = new ImageView(mViewGroup.getContext());
        ivDownload.setImageResource(R.drawable.zoom_save);
        RelativeLayout.LayoutParams ivDownloadLp = new RelativeLayout.LayoutParams(size, size);
        ivDownloadLp.rightMargin = marginL;
        ivDownloadLp.bottomMargin = marginL;
        ivDownloadLp.setMargins(margin3, margin3, margin3, margin3);
        ivDownloadLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ivDownloadLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        ivDownload.setLayoutParams(ivDownloadLp);
        ivDownload.setTag("download_view");
        ivDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the file of the page currently shown, using the pager's index into the
                // same list.
                int position = viewPager.getCurrentItem();
                // 获取当前显示文件名称
                String fn = images.get(position);
                // 执行文件复制操作
                AuxiZoomPage.copy(CoreActivity.getActivity(0), new File(fn), 2);
            }
        });

        addView(viewPager);

        addView(ivBack);
        // The one-argument show always sets needSave.
        if (needSave) addView(ivDownload);
        //设置背景色，防止布局穿透
        setBackgroundColor(bgColor);
        // Clickable and focusable keep touches and focus from reaching views behind this overlay.
        // bringToFront raises it even though it was inserted at index 0.
        setClickable(true);
        setFocusable(true);
        bringToFront();
    }
    class ImageAdapter extends PagerAdapter {
        /**
         * Reporting POSITION_NONE for every page makes the notifyDataSetChanged call in refresh
         * destroy and rebuild all pages, so files that have finished downloading get drawn.
         */
        @Override
        public int getItemPosition(Object object) {
            // 设置不缓存，每次都刷新
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Button page = new Button(mViewGroup.getContext());
            page.setEnabled(false);
            page.setGravity(Gravity.CENTER);
            page.setBackgroundColor(bgColor);
            // setBackground(null) removes the color just set, so the page stays transparent over
            // the viewer's own background until Glide supplies the image.
            page.setBackground(null);
            ButtonViewTarget target = new ButtonViewTarget(page);

            String fn = images.get(position);
            // A path whose file is not on disk yet shows the loading text; a refresh is needed to
            // retry once the file appears.
            if (!new File(fn).exists()) {
                page.setText("正在加载");
            } else {
                page.setText("");
                // 使用glide加载图片
                Glide.with(mViewGroup.getContext()).load(fn).dontAnimate().into(target);
            }
            // Add view
            container.addView(page);

            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
    class ButtonViewTarget extends ViewTarget<Button, GlideDrawable> {

        public ButtonViewTarget(Button view) {
            super(view);
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
            Button button = (Button) getView();
            // View.setBackground exists only from API 16, so on older versions the loaded image is
            // not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackground(resource);
            }

        }
    }
}
