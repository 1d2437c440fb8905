/*
 * Keeps the activity's content view sized to the visible window area while the soft keyboard opens
 * and closes, driven by a global layout listener on that view. On each layout pass the visible
 * display frame is measured. When its height has changed, the view's height is set to either the
 * shrunk area or the full root height minus the top and bottom insets, and the optional listener
 * is told which case applied. When the height is unchanged and clipboard fitting is on, the view
 * is shortened further by how far it sits below the visible frame top.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;

public class AdjustResize {

  /**
   * Receives true when a resize found the keyboard shown and false otherwise; it is called only
   * after a change in visible height.
   */
  public interface OnKeyboardStatusChangeListener {
    void onKeyboardStatusChanged(boolean show);
  }

  private View mChildOfContent;//活动布局的父视图中的子视图集合中的第一个
  private int usableHeightPrevious;//上次请求显示的布局的可用高度
  /**
   * Height last chosen by the keyboard branch; the clipboard branch shrinks from this value and
   * later restores it.
   */
  private int adjustedHeight;
  private OnKeyboardStatusChangeListener mChangeListener;
  private FrameLayout.LayoutParams mLayoutParams;

  /**
   * Bottom inset subtracted from the root height; it is preset from the navigation bar height in
   * the constructor or replaced by fitBottom.
   */
  private int bottomMargin;
  /**
   * Top of the visible display frame, refreshed by computeUsableHeight on every pass and used both
   * in the height sum and as the clipboard baseline.
   */
  private int topMargin;

  public AdjustResize(Activity activity, OnKeyboardStatusChangeListener changeListener) {
    mChangeListener = changeListener;
    FrameLayout content = activity.findViewById(android.R.id.content);// 获得活动布局的最外层父视图
    mChildOfContent = content.getChildAt(0);// 这就是所要调整的活动布局view
    mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(//增加布局变化监听器
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            possiblyResizeChildOfContent();
          }
        }
    );
    // The cast requires the content child's layout params to be FrameLayout.LayoutParams.
    mLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    // The bottom inset is preset only on Lollipop or later, for a CoreActivity whose tint config
    // reports a navigation bar; otherwise it stays 0 until fitBottom sets it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (activity instanceof CoreActivity)) {
      CoreActivity core = (CoreActivity) activity;
      if (core.baseLayout != null && core.baseLayout.getTintManager() != null
          && core.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
        bottomMargin = core.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
      }
    }
  }

  public AdjustResize(Activity activity) {
    this(activity, null);
  }

  private boolean fitClipboard;//防止剪贴板弹出遮挡输入框
  public AdjustResize fitClipboard(boolean flag) {
    fitClipboard = flag;
    return this;
  }

  /**
   * Replaces any navigation bar inset found by the constructor and returns this for chaining, like
   * fitClipboard.
   */
  public AdjustResize fitBottom(int height) {
    bottomMargin = height;
    return this;
  }

  // 计算剪贴板弹出后布局被下移的高度
  private int checkClipboard() {
    ViewGroup decory = (ViewGroup) mChildOfContent.getParent();
    if (decory == null) return 0;
    ViewGroup root = (ViewGroup) decory.getParent();
    // A missing parent, or a root with at most one child, yields 0, so the clipboard branch then
    // restores adjustedHeight.
    if (root == null || root.getChildCount() <= 1) return 0;
    // Gives the child's top in the root's coordinates, and only the part beyond the frame top
    // counts. Example: frame top 60, parent top 200 and child top 0 give 140.
    int height = decory.getTop() + mChildOfContent.getTop();
    if (height > topMargin) return height - topMargin;
    return 0;
  }

  // 重新布局主窗口视图
  private void possiblyResizeChildOfContent() {
    int usableHeightNow = computeUsableHeight();// 获取当前可用高度
    // usableHeightPrevious starts at 0, so the first pass with a nonzero visible height always
    // takes this branch.
    if (usableHeightNow != usableHeightPrevious) {// 当前可用高度与上次的可用高度是否不同
      // Height available without a keyboard: the root view height minus the frame top just read
      // and the bottom inset.
      int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight() - topMargin - bottomMargin;// 获取主窗口原始高度
      int heightDifference = usableHeightSansKeyboard - usableHeightNow;// 计算原始高度减当前可用高度的差值
      // A shrink of more than a quarter counts as a keyboard. Example: root 2000, top 60 and
      // bottom 0 give 1940; a visible height of 1100 gives a difference of 840, which is above
      // 485, so the height becomes 1100.
      if (heightDifference > (usableHeightSansKeyboard / 4)) {//fullScreen: 键盘显示
        mLayoutParams.height = usableHeightSansKeyboard - heightDifference;
      } else {//fullScreen: 键盘隐藏
        mLayoutParams.height = usableHeightSansKeyboard;
      }
      adjustedHeight = mLayoutParams.height;
      mChildOfContent.requestLayout();// 重新布局
      // Recorded so that a later pass with the same visible height skips the resize and falls to
      // the clipboard branch.
      usableHeightPrevious = usableHeightNow;
      if (mChangeListener != null) {
        // Repeats the test above, so the listener gets true exactly when the keyboard branch was
        // taken.
        mChangeListener.onKeyboardStatusChanged(heightDifference > (usableHeightSansKeyboard / 4));
      }
    } else if (fitClipboard) {//适配剪贴板弹出
      int hidden = checkClipboard();
      if (hidden > 0) {
        // Shrinks from adjustedHeight rather than from the current height, so repeated passes with
        // the same hidden amount do not keep shrinking; layout is requested only when the value
        // changes.
        int newHeight = adjustedHeight - hidden;
        if (newHeight != mLayoutParams.height) {
          mLayoutParams.height = newHeight;
          mChildOfContent.requestLayout();
        }
      } else if (adjustedHeight != mLayoutParams.height) {
        mLayoutParams.height = adjustedHeight;
        mChildOfContent.requestLayout();
      }
    }
  }

  private int computeUsableHeight() {
    Rect rect = new Rect();
    mChildOfContent.getWindowVisibleDisplayFrame(rect);
    // topMargin is updated here as a side effect, before possiblyResizeChildOfContent subtracts
    // it.
    topMargin = rect.top;
    return (rect.bottom - rect.top);
  }

}
