// Stand-in for Matisse (com.zhihu.matisse): the preview of the media picked so far.
package com.zhihu.matisse.internal.ui;

import android.os.Bundle;

public class SelectedPreviewActivity extends BasePreviewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter.addAll(mSelectedCollection.asList());
        if (mAdapter.getCount() > 0) onPageSelected(0);
    }
}
