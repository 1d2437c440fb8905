/*
 * Builds the chat extension panel inside the FixCoreView passed as the handle. onLoad reads the
 * "flags" bit mask from data, and invalidatePager turns it into a list of indexes to hide. The
 * same index list filters the parallel ChatConfig.EXT_IMGS and EXT_NAMES arrays, and the remaining
 * images and names go to ExtPanel.init with this object as the click callback. Item clicks are
 * forwarded to whatever listener was set through setOnChatExtItemClickListener.
 */
package com.elleno.onetalk.view;

import android.view.View;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.chat.ChatExtensionAdapter;
import com.elleno.onetalk.fix.chat.ExtPanel;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.List;

public class AuxiChatExtensionView implements AuxiPort, ChatExtensionAdapter.Callbacks {
    private FixCoreView core;
    private View root;
    private int mFlags;
    private ChatExtensionAdapter.Callbacks mListener;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        if (handle instanceof FixCoreView) {
            core = (FixCoreView) handle;
        }
        // If the handle is not a FixCoreView, core keeps its earlier value, which is null on a
        // first load, so no view is returned.
        if (core == null) {
            return null;
        }
        root = core.getScaledLayout(R.layout.auxi_chat_extension);
        mFlags = data.optInt("flags");
        invalidatePager();
        return root;
    }

    /**
     * Needs root from onLoad, so call it only after a successful load; it can be called again
     * after mFlags-driven changes to rebuild the panel.
     */
    public void invalidatePager() {
        List<Integer> ignores = new ArrayList<>();
        if (mFlags != 0) {
            // Bits are independent: for example flags 5 (bits 1 and 4) hides indexes 2, 4, 5 and
            // every index from 7 to the end, while flags 0 hides nothing.
            if ((mFlags & 1) != 0) {
                ignores.add(2);
            }
            if ((mFlags & 2) != 0) {
                ignores.add(6);
            }
            if ((mFlags & 4) != 0) {
                ignores.add(4);
                ignores.add(5);
                for (int i = 7; i < ChatConfig.EXT_NAMES.length; i++) {
                    ignores.add(i);
                }
            }
        }
        ExtPanel.init(root, getExpectedRes(ignores), getExpectedStrings(ignores), this);
    }

    public void setOnChatExtItemClickListener(ChatExtensionAdapter.Callbacks listener) {
        mListener = listener;
    }

    /**
     * Keeps the image at every index not in ignores, in order, so the same ignore list drops image
     * i and name i together.
     */
    private List<Integer> getExpectedRes(List<Integer> ignores) {
        List<Integer> resList = new ArrayList<>();
        for (int i = 0; i < ChatConfig.EXT_IMGS.length; i++) {
            if (!ignores.contains(i)) {
                resList.add(ChatConfig.EXT_IMGS[i]);
            }
        }
        return resList;
    }

    private List<String> getExpectedStrings(List<Integer> ignores) {
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < ChatConfig.EXT_NAMES.length; i++) {
            if (!ignores.contains(i)) {
                stringList.add(ChatConfig.EXT_NAMES[i]);
            }
        }
        return stringList;
    }

    @Override
    public void onExtItemClick(int type) {
        // With no listener set, clicks are dropped.
        if (mListener != null) {
            mListener.onExtItemClick(type);
        }
    }
}
