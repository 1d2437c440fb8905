/*
 * Declares a sticker that draws itself onto a Canvas, reports its frame, and shows, dismisses or
 * removes itself, telling registered callbacks.
 */
package com.elleno.imageeditor.core.sticker;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

/**
 * 贴图元素, 对应于编辑器中间层对象
 */
public interface IMGStickerPortrait {

    /**
     * 绘制贴纸内容
     */
    void onSticker(Canvas canvas);

    /**
     * 贴纸对应的, 在InflaterLayout中的坐标及大小
     */
    RectF getFrame();


    boolean isShowing();

    boolean dismiss();

    boolean show();

    boolean remove();

    void registerCallback(Callback callback);

    void unregisterCallback(Callback callback);

    /**
     * Callbacks receive the sticker typed as both a View and an IMGSticker; onRemove returns a
     * boolean result.
     */
    interface Callback {

        <V extends View & IMGSticker> void onShowing(V sticker);

        <V extends View & IMGSticker> void onDismiss(V sticker);

        <V extends View & IMGSticker> boolean onRemove(V sticker);
    }

}
