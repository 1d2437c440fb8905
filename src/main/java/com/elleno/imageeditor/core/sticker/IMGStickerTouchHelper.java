/*
 * Declares a public class in the sticker package that holds no state or behaviour.
 */
package com.elleno.imageeditor.core.sticker;

public class IMGStickerTouchHelper {
}
