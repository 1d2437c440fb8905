/*
 * Inflates a pull-to-load footer row, scaled by the given FixCoreView, and shows one of three
 * status labels in its text view. The STATUS_ constants index FOOTER_STATUS, so setStatus accepts
 * only 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
 */
package com.elleno.onetalk.fix;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.app.R;

public class FooterHelper {

    private View mRoot;
    private TextView mTvStatus;

    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOAD_FAILED = 1;
    public static final int STATUS_LOAD_FINISHED = 2;

    private static final String[] FOOTER_STATUS = new String[] {
            "正在加载", "加载失败", "已全部加载"
    };

    public FooterHelper(FixCoreView core, RecyclerView parent) {
        mRoot = core.getScaledLayout(R.layout.item_pull_footer, parent, false);
        mTvStatus = (TextView) mRoot.findViewById(R.id.tv_status);
    }

    public View getRoot() {
        return mRoot;
    }

    public void setStatus(int status) {
        mTvStatus.setText(FOOTER_STATUS[status]);
    }
}
