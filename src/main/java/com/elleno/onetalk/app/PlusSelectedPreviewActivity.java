/*
 * Extends the selected-items preview with PowerAssistant registration and key forwarding to the
 * current CoreActivity. After an editor returns OK, it re-points each selected item's uri to the
 * content uri of the adapter item with the same id. The private selection set is read through
 * getField.
 */
package com.elleno.onetalk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.PowerAssistant;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.ui.SelectedPreviewActivity;

import java.lang.reflect.Field;
import java.util.Set;

public class PlusSelectedPreviewActivity extends SelectedPreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerAssistant.addActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: a selected item with id 7 takes the content uri of adapter item 7; the inner
        // break stops at the first match.
        if(mSpec.albumEditor != null && resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            Set<Item> mItems = (Set<Item>) getField(mSelectedCollection.getClass
                    (), mSelectedCollection, "mItems");
            for(Item item : mItems) {
                for(int i = 0; i < mAdapter.getCount(); i++) {
                    Item item2 = mAdapter.getMediaItem(i);
                    if(item.id == item2.id) {
                        item.uri = item2.getContentUri();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        CoreActivity ca = CoreActivity.getActivity(-1);
        // The handler's result is ignored; super.dispatchKeyEvent still decides consumption.
        PlusUtil.handleFcKeyEvent(ca, event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PowerAssistant.removeActivity(this);
    }

    /**
     * Gives null on any reflection failure, and the loop above iterates the result without
     * checking it.
     */
    private static Object getField(Class<?> clazz, Object target, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            return null;
        }
    }
}
