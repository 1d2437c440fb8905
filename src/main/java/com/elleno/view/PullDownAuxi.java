/*
 * Implements pull-down-to-refresh by moving a view with layout() in response to touch events fed
 * through pullEvent, and reports each stage to an OnPullDownEvent listener. A downward vertical
 * drag past 24 px starts a pull, and the view follows the finger scaled by moveRatio. On release,
 * back() either returns the view or parks it at waitDistance, animating through onAnimationUpdate.
 * While the view is parked or animating, isLock routes events to a separate branch; notifyEnd
 * releases a parked view and notifyWait parks it without a gesture. The bounds captured on touch
 * down are the reference for every move.
 */
package com.elleno.view;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

public class PullDownAuxi implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Zero or negative means no limit on the pull distance.
     */
    private int maxDistance;
    private int waitDistance;
    private float moveRatio;
    /**
     * When false, a release always returns the view to its original place.
     */
    private boolean stopIfWait = true;
    private OnPullDownEvent pull;
    private int oldLeft;
    private int oldTop;
    private int oldRight;
    private int oldBottom;
    private View view;
    /**
     * isSf means waiting for the first move past the 24 px slop; isMv means a pull is in progress;
     * isLock means parked or animating back; isWait means parked at waitDistance; isTr means the
     * pull is currently beyond waitDistance.
     */
    private boolean isSf;
    private boolean isMv;
    private boolean isLock;
    private boolean isWait;
    private boolean isTr;
    private float downX;
    private float downY;
    private float rawDownY;
    /**
     * Current pull offset in px; during the return animation it holds the distance still to
     * animate.
     */
    private int dy;

    public PullDownAuxi(View view, float moveRatio, int waitDistance, boolean stopIfWait, OnPullDownEvent pull){
        this.view = view;
        // Ratios of 0.1 or below fall back to 0.5.
        this.moveRatio = (moveRatio > 0.1) ? moveRatio : 0.5f;
        this.waitDistance = waitDistance;
        this.stopIfWait = stopIfWait;
        this.pull = pull;
    }

    /**
     * Feed every touch event here; the return value is true when the pull used the event.
     */
    public boolean pullEvent(MotionEvent event) {
        if(isLock){ //停在等待位置时
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                isSf = true; //stop first
                isMv = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Only the first move past the slop is judged; later moves are just consumed.
                if(isSf) {
                    float lx = event.getX()-downX;
                    float ly = event.getY()-downY;
                    //移动超过24个单位
                    if (Math.abs(lx) > 24 || Math.abs(ly) > 24) {
                        isSf = false; //unset
                        //垂直范围大于水平范围判定为垂直滑动且是向上
                        if (Math.abs(lx)<Math.abs(ly) && ly < 0 && isWait) {
                            isWait = false;
                            view.layout(oldLeft, oldTop, oldRight, oldBottom);
                            if(pull != null) pull.onPullEnd();
                            isLock = false;
                            return true;
                        }
                        // Any other swipe while parked is reported but leaves the view in place.
                        if(pull != null) pull.onPullLock();
                    }
                }
                return true;
            }
            // Down and up events are not consumed while locked.
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // A pull can start only while the view is scrolled to the top.
            if (view.getScrollY() != 0) {
                isSf = isMv = false;
                return false;
            }
            rawDownY = event.getRawY();
            downX = event.getX();
            downY = event.getY();
            oldLeft = view.getLeft();
            oldRight = view.getRight();
            oldTop = view.getTop();
            oldBottom = view.getBottom();
            isSf = true;
            isMv = false;
            isTr = false;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (isMv) {
                // A pull past 24 px animates back; a smaller one snaps back at once. A cancel
                // always snaps back, so it never reaches the wait position, which starts a refresh.
                if (dy > 24 && action == MotionEvent.ACTION_UP) {
                    back();
                } else {
                    view.layout(oldLeft, oldTop, oldRight, oldBottom);
                    if(pull != null) pull.onPullEnd();
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (isMv) {
                // The offset is measured in raw screen coordinates because the view itself moves
                // under the finger, which would shift getY.
                float y = event.getRawY()-rawDownY;
                dy = (int)(y*moveRatio);
                //最大高度限制
                if(dy < 0){
                    dy = 0;
                }else if(maxDistance > 0 && dy > maxDistance){
                    dy = maxDistance;
                    // Shifts the reference so that moving back up lowers the view at once. For
                    // example, with ratio 0.5 and max 100, a finger 300 px down gives dy 100 and a
                    // reference 200 px above the finger.
                    rawDownY = event.getRawY()-(dy/moveRatio);
                }
                view.layout(oldLeft, oldTop + dy, oldRight, oldBottom + dy);
                if (pull != null) {
                    pull.onPullMove(dy);
                    //等待距离大于24像素启用is-trigger/over
                    if(waitDistance > 24){
                        // onPullOver fires only on crossing the wait line: true going past it,
                        // false coming back.
                        if(dy > waitDistance){
                            if (!isTr) {
                                isTr = true;
                                pull.onPullOver(true);
                            }
                        }else{
                            if (isTr) {
                                isTr = false;
                                pull.onPullOver(false);
                            }
                        }
                    }
                }
                return true;
            }
            if (isSf) {
                float lx = event.getX()-downX;
                float ly = event.getY()-downY;
                //移动超过24个单位
                if (Math.abs(lx) > 24 || Math.abs(ly) > 24) {
                    isSf = false; //unset
                    //垂直范围大于水平范围判定为垂直滑动且是向下
                    if (Math.abs(lx)<Math.abs(ly) && ly > 0) {
                        isMv = true;
                        if(pull != null) pull.onPullStart();
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Decides where a released or parked view goes, then starts a 350 ms animation that
     * onAnimationUpdate plays.
     */
    private void back() {
        if(isWait){ //is already on wait-level
            isWait = false;
            if(view.getTop() == oldTop){
                if(pull != null) pull.onPullEnd();
                isLock = false;
                return;
            }
            // Animate the full wait offset back to the original bounds.
            dy = waitDistance;
        }else{
            isLock = true;
            if(stopIfWait && waitDistance > 24 && dy > waitDistance){
                isWait = true;
                // Only the part beyond the wait line is animated. For example, with wait 80, a
                // pull of 150 leaves 70 to animate, while a pull of 100 leaves 20 and snaps
                // straight to the wait position.
                dy -= waitDistance;
                //剩余距离不超过24则直接停在等待位置
                if(dy <= 24){
                    view.layout(oldLeft, oldTop + waitDistance, oldRight, oldBottom + waitDistance);
                    if(pull != null) pull.onPullWait();
                    return;
                }
            }
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1.0f); //值为0-1
        animator.setDuration(350);
        animator.addUpdateListener(this);
        animator.start();
    }
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // dd shrinks from dy to 0 as the fraction runs from 0 to 1; when parking, it is measured
        // from the wait line.
        int dd = (int)(dy * (1-animation.getAnimatedFraction()));
        if (dd == 0) {
            if (isWait) {
                view.layout(oldLeft, oldTop + waitDistance,
                        oldRight, oldBottom + waitDistance);
            } else {
                view.layout(oldLeft, oldTop, oldRight, oldBottom);
            }
            if(pull != null){
                if (isWait) {
                    pull.onPullWait();
                } else {
                    pull.onPullEnd();
                }
            }
            // The view stays locked only if it ends up parked.
            isLock = isWait;
            animation.cancel();
        } else {
            if(isWait) dd += waitDistance;
            view.layout(oldLeft, oldTop + dd, oldRight, oldBottom + dd);
            if(pull != null) pull.onPullMove(dd);
        }
    }
    /**
     * Ends a parked state by animating back; does nothing otherwise.
     */
    public void notifyEnd(){
        if(isWait) back();
    }
    /**
     * Parks the view at the wait offset from where it is now, treating its current bounds as the
     * original ones.
     */
    public void notifyWait(){
        if(stopIfWait && waitDistance > 24 && !isWait) {
            isLock = true;
            isWait = true;
            oldLeft = view.getLeft();
            oldRight = view.getRight();
            oldTop = view.getTop();
            oldBottom = view.getBottom();
            view.layout(oldLeft, oldTop + waitDistance, oldRight, oldBottom + waitDistance);
            if(pull != null) pull.onPullWait();
        }
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setWaitDistance(int waitDistance) {
        this.waitDistance = waitDistance;
    }

    public void setStopIfWait(boolean stopIfWait) {
        this.stopIfWait = stopIfWait;
    }

    public void setPullEvent(OnPullDownEvent pull) {
        this.pull = pull;
    }

    /**
     * Stops handling the current gesture without moving the view back.
     */
    public void disallowEvent() {
        isMv = false;
        isSf = false;
    }

    public boolean isMoving() {
        return isMv;
    }
}
