// Stand-in for Matisse (com.zhihu.matisse): the items picked so far, in the order picked, kept across the
// picker's activities in a Bundle.
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectedItemCollection {
    public static final String STATE_SELECTION = "state_selection";

    private final Context mContext;
    private Set<Item> mItems = new LinkedHashSet<>();

    public SelectedItemCollection(Context context) {
        mContext = context;
    }

    public void onCreate(Bundle bundle) {
        mItems = new LinkedHashSet<>();
        if (bundle != null) {
            List<Item> saved = bundle.getParcelableArrayList(STATE_SELECTION);
            if (saved != null) mItems.addAll(saved);
        }
    }

    /**
     * Only the items are saved; Matisse's own bundle also holds the collection type (images,
     * videos or mixed), which this stub does not track.
     */
    public Bundle getDataWithBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(STATE_SELECTION, new ArrayList<>(mItems));
        return bundle;
    }

    public boolean add(Item item) {
        return mItems.add(item);
    }

    public boolean remove(Item item) {
        return mItems.remove(item);
    }

    public boolean isSelected(Item item) {
        return mItems.contains(item);
    }

    public int count() {
        return mItems.size();
    }

    public List<Item> asList() {
        return new ArrayList<>(mItems);
    }

    public List<Uri> asListOfUri() {
        List<Uri> uris = new ArrayList<>();
        for (Item item : mItems) uris.add(item.uri);
        return uris;
    }

    public List<String> asListOfString() {
        List<String> paths = new ArrayList<>();
        for (Item item : mItems) paths.add(PhotoMetadataUtils.getPath(mContext, item.uri));
        return paths;
    }

    private int currentMaxSelectable() {
        return SelectionSpec.getInstance().maxSelectable;
    }

    public boolean maxSelectableReached() {
        return mItems.size() >= currentMaxSelectable();
    }

    /** 1 for the first item picked, and so on; Integer.MIN_VALUE for an item not picked. */
    public int checkedNumOf(Item item) {
        int index = 1;
        for (Item each : mItems) {
            if (each.equals(item)) return index;
            index++;
        }
        return Integer.MIN_VALUE;
    }
}
