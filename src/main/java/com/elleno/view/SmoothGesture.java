/*
 * Turns a stream of touch events into a drag of a view along one axis, and on release decides
 * whether the drag counts as a switch. The caller passes each MotionEvent to smoothEvent in order.
 * A press saves the view's bounds and the time, the first moves pick an axis, and later moves lay
 * the view out again at the finger's raw offset. Release or cancel either returns a direction
 * constant or calls back(), which restores the saved bounds and animates the view home. Fields set
 * on press are read by every later event, and while the return animation runs the going flag makes
 * smoothEvent ignore input.
 */
package com.elleno.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SmoothGesture {
    /**
     * Direction values are taken by the constructor and returned by smoothEvent. BOTH lets the
     * view follow the finger both ways on either axis, but a release under BOTH never returns a
     * direction, because only the four one-way settings reach a return.
     */
    private static final int DIRECTION_BOTH = 0;
    private static final int DIRECTION_LEFT = 1;
    private static final int DIRECTION_TOP = 2;
    private static final int DIRECTION_RIGHT = 3;
    private static final int DIRECTION_BOTTOM = 4;
    private View view;
    private int direction;
    private int origBottom, origLeft, origRight, origTop; // 运动前初始外边位置

    /**
     * -1 until a drag is accepted, then 0 for horizontal and 1 for vertical. back() also reads it
     * to choose the animated axis.
     */
    private int dragAxis;
    private boolean isDetecting;
    /**
     * Screen coordinates of the press. Move offsets are measured from these because they do not
     * shift when the view is laid out at a new position.
     */
    private float rawDownX, rawDownY;
    /**
     * Event-local press coordinates, used only by the test that starts a drag.
     */
    private float downX, downY;
    /**
     * Wall-clock press time. The start threshold must be passed within 250 ms, and a release
     * within 350 ms can count as a flick.
     */
    private long pressTime;
    /**
     * Bounds read at release or cancel, so that back() knows how far to animate from.
     */
    private int layoutLeft;
    private int layoutTop;

    /**
     * isMoving becomes true once an axis is accepted; going is true while back()'s animation runs.
     */
    private boolean isMoving, going;

    private float switchRatio; // 切换视图滑动最小距离比例

    public SmoothGesture(View view, int direction, float switchRatio) {
        this.view = view;
        this.direction = direction;
        // Ratios of 0.1 or less fall back to 0.3, so a slow drag across a 1000 px wide view needs
        // more than 300 px to switch.
        this.switchRatio = switchRatio > 0.1 ? switchRatio : 0.3f;
    }


    /**
     * Returns a direction constant when a release should switch, otherwise 0. Gesture state lives
     * in fields, so every event of a gesture, starting with ACTION_DOWN, must pass through here.
     */
    public int smoothEvent(MotionEvent ev) {
        // Every event, including a new press, is ignored until the return animation ends.
        if (this.going) return 0;

        // getAction keeps the pointer-index bits, so events for a second finger match none of the
        // branches below.
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            rawDownX = ev.getRawX();
            rawDownY = ev.getRawY();
            downX = x;
            downY = y;
            // These press-time bounds are the base for every later move, and they are what back()
            // restores.
            this.origLeft = this.view.getLeft();
            this.origRight = this.view.getRight();
            this.origTop = this.view.getTop();
            this.origBottom = this.view.getBottom();

            // Reset on each press so that a new drag must pass the start test again.
            this.dragAxis = -1;
            this.pressTime = System.currentTimeMillis();
            this.isMoving = false;
            this.isDetecting = true;
        } else if (action == MotionEvent.ACTION_UP) {
            // A release with no accepted drag does nothing and returns 0.
            if (isMoving) {
                this.layoutLeft = this.view.getLeft();
                this.layoutTop = this.view.getTop();
                if (this.dragAxis == 0) {
                    final int offset = this.layoutLeft - this.origLeft;
                    // A drag that ended where it started neither switches nor animates.
                    if (offset == 0) return 0;
                    if (direction != DIRECTION_BOTH) {
                        final int offsetX = Math.abs(offset);
                        if (direction == DIRECTION_LEFT) {
                            // Switches on a quick flick (under 350 ms and over 44 px) or on a long
                            // drag (past switchRatio of the width). Example: width 720 and ratio
                            // 0.3 give 216; a 200 px drag held for 500 ms fails both tests and
                            // springs back.
                            if ((System.currentTimeMillis() - pressTime < 350 && offsetX > 44) ||
                                    offsetX > this.view.getWidth() * this.switchRatio) {
                                return DIRECTION_LEFT;
                            }
                        } else if (direction == DIRECTION_RIGHT) {
                            if ((System.currentTimeMillis() - pressTime < 350 && offsetX > 44) ||
                                    offsetX > this.view.getWidth() * this.switchRatio) {
                                return DIRECTION_RIGHT;
                            }
                        }
                    }
                } else {
                    // The vertical case applies the same tests against the view's height.
                    final int offset = this.layoutTop - this.origTop;
                    if (offset == 0) return 0;
                    if (direction != DIRECTION_BOTH) {
                        final int offsetY = Math.abs(offset);
                        if (direction == DIRECTION_TOP) {
                            if ((System.currentTimeMillis() - pressTime < 350 && offsetY > 44) ||
                                    offsetY > this.view.getHeight() * this.switchRatio) {
                                return DIRECTION_TOP;
                            }
                        } else if (direction == DIRECTION_BOTTOM) {
                            if ((System.currentTimeMillis() - pressTime < 350 && offsetY > 44) ||
                                    offsetY > this.view.getHeight() * this.switchRatio) {
                                return DIRECTION_BOTTOM;
                            }
                        }
                    }
                }
                // Every release that returned no direction animates back, including all drags
                // under BOTH.
                this.back();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Each move lays the view out from the saved bounds plus the total raw offset, so
            // skipped events add no drift.
            if (this.isMoving) {
                if (this.dragAxis == 0) {
                    final int offset = (int) (ev.getRawX() - rawDownX);
                    if (direction == DIRECTION_BOTH) {
                        this.view.layout(
                                this.origLeft + offset,
                                this.origTop,
                                this.origRight + offset,
                                this.origBottom);
                    } else if (direction == DIRECTION_LEFT) {
                        // Under LEFT only positive (rightward) offsets move the view. Once the
                        // finger crosses back past the start, the view is pinned at its saved
                        // bounds, and it is laid out again only if it is not already there.
                        if (offset > 0) {
                            this.view.layout(
                                    this.origLeft + offset,
                                    this.origTop,
                                    this.origRight + offset,
                                    this.origBottom);
                        } else if (this.view.getLeft() != this.origLeft) {
                            this.view.layout(
                                    this.origLeft,
                                    this.origTop,
                                    this.origRight,
                                    this.origBottom);
                        }
                    } else if (direction == DIRECTION_RIGHT) {
                        // RIGHT mirrors LEFT, so only negative (leftward) offsets move the view.
                        if (offset < 0) {
                            this.view.layout(
                                    this.origLeft + offset,
                                    this.origTop,
                                    this.origRight + offset,
                                    this.origBottom);
                        } else if (this.view.getLeft() != this.origLeft) {
                            this.view.layout(
                                    this.origLeft,
                                    this.origTop,
                                    this.origRight,
                                    this.origBottom);
                        }
                    }
                } else {
                    // Vertical drags follow the same scheme: TOP follows downward offsets and
                    // BOTTOM follows upward ones.
                    final int offset = (int) (ev.getRawY() - rawDownY);
                    if (direction == DIRECTION_BOTH) {
                        this.view.layout(
                                this.origLeft,
                                this.origTop + offset,
                                this.origRight,
                                this.origBottom + offset);
                    } else if (direction == DIRECTION_TOP) {
                        if (offset > 0) {
                            this.view.layout(
                                    this.origLeft,
                                    this.origTop + offset,
                                    this.origRight,
                                    this.origBottom + offset);
                        } else if (this.view.getTop() != this.origTop) {
                            this.view.layout(
                                    this.origLeft,
                                    this.origTop,
                                    this.origRight,
                                    this.origBottom);
                        }
                    } else if (direction == DIRECTION_BOTTOM) {
                        if (offset < 0) {
                            this.view.layout(
                                    this.origLeft,
                                    this.origTop + offset,
                                    this.origRight,
                                    this.origBottom + offset);
                        } else if (this.view.getTop() != this.origTop) {
                            this.view.layout(
                                    this.origLeft,
                                    this.origTop,
                                    this.origRight,
                                    this.origBottom);
                        }
                    }
                }
            } else if (this.isDetecting) {
                float dx = x - this.downX;
                float dy = y - this.downY;

                // detect moving start
                if (Math.abs(dx) > 24 || Math.abs(dy) > 24) {
                    // Detection runs once per press. After the first move past 24 px the gesture
                    // is either accepted or ignored until the next press.
                    this.isDetecting = false;
                    // A finger that takes 250 ms or more to pass 24 px never drags. Example: under
                    // LEFT, dx 30 and dy 10 within 100 ms give dragAxis 0, while dx -30 leaves it
                    // at -1.
                    if (System.currentTimeMillis() - pressTime < 250) {
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (direction == DIRECTION_BOTH) {
                                this.dragAxis = 0;
                            } else if (direction == DIRECTION_LEFT) {
                                if (dx > 0) this.dragAxis = 0;
                            } else if (direction == DIRECTION_RIGHT) {
                                if (dx < 0) this.dragAxis = 0;
                            }
                        } else {
                            if (direction == DIRECTION_BOTH) {
                                this.dragAxis = 1;
                            } else if (direction == DIRECTION_TOP) {
                                if (dy > 0) this.dragAxis = 1;
                            } else if (direction == DIRECTION_BOTTOM) {
                                if (dy < 0) this.dragAxis = 1;
                            }
                        }
                        if (this.dragAxis >= 0) this.isMoving = true;
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel always springs back, even past a switch threshold, after first recording the
            // bounds that back() needs.
            if (isMoving) {
                this.layoutLeft = this.view.getLeft();
                this.layoutTop = this.view.getTop();
                this.back();
            }
        }
        return 0;
    }


    /**
     * Snaps the layout back to the bounds saved on press. It then animates a translation on the
     * drag axis from the offset of layoutLeft or layoutTop against the saved bounds back to zero.
     */
    public void back() {
        // The layout jump and the animation's start offset cancel out, so the view seems to stay
        // still and then glide home. Example: layoutLeft 300 over origLeft 0 starts the
        // translation at 300 and ends it at 0.
        this.view.layout(
                this.origLeft,
                this.origTop,
                this.origRight,
                this.origBottom);
        TranslateAnimation animation = new TranslateAnimation(
                this.dragAxis == 0 ? this.layoutLeft - this.origLeft : 0,
                0,
                this.dragAxis == 1 ? this.layoutTop - this.origTop : 0,
                0);
        animation.setDuration(350);
        // Fill-after holds the final zero offset until onAnimationEnd clears the animation.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // going is raised when the animation starts, not when back() is called.
                SmoothGesture.this.going = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation and the flag lets the next gesture start from the
                // restored layout.
                SmoothGesture.this.view.clearAnimation();
                SmoothGesture.this.going = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.view.startAnimation(animation);
    }

}
