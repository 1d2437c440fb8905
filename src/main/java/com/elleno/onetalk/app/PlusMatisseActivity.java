/*
 * Extends Matisse's picker. onCreate registers the activity with PowerAssistant and registers a
 * receiver for the three media actions, and onDestroy undoes both. Deleting, saving and refreshing
 * all end in reload. Key events go first to PlusUtil.handleFcKeyEvent, with the activity that
 * CoreActivity.getActivity(-1) returns, and then to normal dispatch, whose result is returned.
 */
package com.elleno.onetalk.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.PowerAssistant;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.ui.MatisseActivity;

/**
 * The album picker, tracked by PowerAssistant for its lifetime, that reloads the album when media
 * are saved or deleted elsewhere in the app.
 */
public class PlusMatisseActivity extends MatisseActivity {
    private PlusBroadcast mBroadcast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerAssistant.addActivity(this);
        mBroadcast = new PlusBroadcast();
        mBroadcast.setCallback(new PlusBroadcast.Callback() {
            @Override
            public void onDelete(Item item) {
                // The deleted item itself is not used; the album is reloaded whole.
                reload();
            }

            @Override
            public void onRefresh() {
                reload();
            }
        });
        IntentFilter filter = new IntentFilter(PlusBroadcast.ACTION_REFRESH_MEDIA);
        filter.addAction(PlusBroadcast.ACTION_SAVE_MEDIA);
        filter.addAction(PlusBroadcast.ACTION_DELETE_MEDIA);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity.
        registerReceiver(mBroadcast, filter);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        CoreActivity ca = CoreActivity.getActivity(-1);
        // The handler's outcome does not stop the event, and super still dispatches it.
        PlusUtil.handleFcKeyEvent(ca, event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PowerAssistant.removeActivity(this);
        unregisterReceiver(mBroadcast);
    }

    /**
     * The app's media broadcasts: a deleted medium (extra "item") or media saved or changed.
     */
    public static class PlusBroadcast extends BroadcastReceiver {
        public static final String ACTION_SAVE_MEDIA = "com.elleno.onetalk.ACTION_SAVE_MEDIA";
        public static final String ACTION_DELETE_MEDIA = "com.elleno.onetalk.ACTION_DELETE_MEDIA";
        public static final String ACTION_REFRESH_MEDIA = "com.elleno.onetalk.ACTION_REFRESH_MEDIA";

        public interface Callback {
            void onDelete(Item item);

            void onRefresh();
        }

        private Callback callback;

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver without a callback ignores every broadcast.
            if (callback == null) return;
            if (ACTION_DELETE_MEDIA.equals(intent.getAction())) {
                Item item = intent.getParcelableExtra("item");
                // A delete broadcast without an item extra is dropped rather than treated as a
                // refresh.
                if (item != null) callback.onDelete(item);
            } else {
                // Any action other than delete, including save, is handled as a refresh.
                callback.onRefresh();
            }
        }
    }
}
