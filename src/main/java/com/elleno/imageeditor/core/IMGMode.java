package com.elleno.imageeditor.core;

/**
 * Editing modes. NONE leaves the image untouched, and CLIP covers moving, scaling and rotating.
 */
public enum IMGMode {
    /**
     * 什么都不做
     */
    NONE,

    /**
     * 涂鸦, 在图像上绘制内容
     */
    DOODLE,
    /*箭头*/
    ARROW,
    /**
     * 直角矩形
     */
    RECT,
    /**
     * 直角圆边
     */
    ROUND,
    /**
     * 马赛克, 在图像上涂抹像素
     */
    MOSAIC,

    /**
     * 剪切, 移动, 缩放, 旋转图
     */
    CLIP
}
