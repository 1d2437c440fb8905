/*
 * Gathers shared constants for animation timing in milliseconds, touch and scroll tuning, text
 * placement, drawing directions and a switching threshold. All are public static final primitives
 * read directly by other classes; for example, CascadeCanvas multiplies its text size by
 * TEXT_MIDDLE_RATIO to lower the text baseline.
 */
package com.elleno.view;

/**
 * The six direction codes hold the distinct values 0 to 5, and the smooth and quick animation
 * lengths are both 350 ms.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class CoreConfig {

    /** //////////////////////////////////////////////////////////////////// 时间配置 */

    /** 平滑动画执行长度（单位毫秒） */
    public static final int SMOOTH_DURATION = 350;
    /** 快速滚动动画执行长度（单位毫秒） */
    public static final int QUICK_DURATION = 350;
    /** GIF 帧间隔时间 */
    public static final int GIF_DELAYED = 150;
    /** GIF 完整动画长度 */
    public static final int GIF_DURATION = 1000;
    /** 手势精度 */
    public static final int TOUCH_PRECISION = 24;

    /** //////////////////////////////////////////////////////////////////// 滚动配置 */

    /** 快速滚动轮询单位 */
    public static final int QUICK_PRECISION = 44;
    /** 菜单滚动抗阻距离 */
    public static final int MOVE_MAX_DELAY = 250;
    /** 移动阻尼系数 */
    public static final float MOVE_RATIO = 0.5f;

    /** //////////////////////////////////////////////////////////////////// 绘图配置 */

    /** 文字垂直居中时视觉校正比例 */
    public static final float TEXT_MIDDLE_RATIO = 0.35f;

    /** //////////////////////////////////////////////////////////////////// 方向配置 */

    /** 默认绘图方向（不绘制） */
    public static final int DIRECTION_NONE = 0;

    /** 绘图方向（从左往右绘制） */
    public static final int DIRECTION_LEFT = 1;

    /** 绘图方向（从上往下绘制） */
    public static final int DIRECTION_TOP = 2;

    /** 绘图方向（从右往左绘制） */
    public static final int DIRECTION_RIGHT = 3;

    /** 绘图方向（从下往上绘制） */
    public static final int DIRECTION_BOTTOM = 4;

    /** 绘图方向（锁定状态） */
    public static final int DIRECTION_LOCK = 5;

    /** 切换幅度（达到该比例即视为切换至上一或下一） */
    public static final float SWITCH_RATIO = 0.3f;

}
