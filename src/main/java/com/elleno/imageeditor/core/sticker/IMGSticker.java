/*
 * Combines sticker drawing and visibility behaviour with view position, scale and rotation in one
 * type.
 */
package com.elleno.imageeditor.core.sticker;

import com.elleno.imageeditor.core.IMGViewPortrait;

public interface IMGSticker extends IMGStickerPortrait, IMGViewPortrait {

}
