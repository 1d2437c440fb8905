/*
 * Wires the extension panel, which is a ViewPager driven by ExtPagerAdapter plus a row of page
 * dots that follows the selected page. init looks up the views with ids pager and indicator under
 * parent. It then installs the adapter, registers the page listener, and draws the dots for the
 * first page, in that order.
 */
package com.elleno.onetalk.fix.chat;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;

import java.util.List;

public class ExtPanel {

    public static ViewPager init(View parent, List<Integer> demoIds, List<String> demoStrs,
                                 final ChatExtensionAdapter.Callbacks callbacks) {
        final ViewPager pager = (ViewPager) parent.findViewById(R.id.pager);
        final ViewGroup indicator = (ViewGroup) parent.findViewById(R.id.indicator);

        PagerAdapter adapter = new ExtPagerAdapter(demoIds, demoStrs, pager, callbacks);
        pager.setAdapter(adapter);
        // The page count is read once here, so the dots do not follow later changes in the
        // adapter's count.
        initPageListener(indicator, pager.getAdapter().getCount(), pager);
        return pager;
    }

    private static void initPageListener(final ViewGroup indicator, final int count, final ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setIndicator(indicator, count, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Draws page 0 as selected before any page change has happened.
        setIndicator(indicator, count, 0);
    }



    /**
     * Every dot is rebuilt on each call; with one page or none, the row is left empty.
     */
    private static void setIndicator(ViewGroup mIndicator, int count, int index) {
        if (count <= 1) {
            // 没有两页以上不需要指示器
            mIndicator.removeAllViews();
            return;
        }
        mIndicator.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView iv = new ImageView(mIndicator.getContext());
            // Dot ids run from 0 to count - 1.
            iv.setId(i);
            if (i == index) {
                iv.setBackgroundResource(R.drawable.page_indicator_selected);
            } else {
                iv.setBackgroundResource(R.drawable.page_indicator_unselected);
            }
            // Each dot is 10dp by 4dp, converted with the device density; for example, density 3
            // gives 30 x 12 px.
            int w = (int) (CoreActivity.DEVICE_DENSITY*10);
            int h = (int) (CoreActivity.DEVICE_DENSITY*4);
            mIndicator.addView(iv, new LinearLayout.LayoutParams(w, h));
        }
    }

}
