/*
 * Decides whether a long press on the web view is consumed, passed on or reported, using bit flags
 * in the core's shared longClickFlag. The one-shot flags (16, 32, 64) are checked first, and each
 * clears itself after a single press. Otherwise the lock/pass pair for the current mode (editor
 * open or not) applies. Returning true consumes the press; returning false lets the default
 * long-press handling run.
 */
package com.elleno.view;

import android.view.View;

public class EasyWebLongClick implements View.OnLongClickListener {
  public final static int FLAG_NORMAL_LOCK = 1;
  public final static int FLAG_NORMAL_PASS = 2;
  public final static int FLAG_EDITOR_LOCK = 4;
  public final static int FLAG_EDITOR_PASS = 8;
  public final static int FLAG_ONCE_LOCK = 16;
  public final static int FLAG_ONCE_NOT_LOCK = 32;
  public final static int FLAG_ONCE_PASS = 64;

  private WebScaledView core;
  public EasyWebLongClick(WebScaledView core) {
    this.core = core;
  }

  @Override
  public boolean onLongClick(View v) {
    if((this.core.longClickFlag & FLAG_ONCE_LOCK) > 0) {
      this.core.longClickFlag &= ~FLAG_ONCE_LOCK;
      return true;
    }
    if((this.core.longClickFlag & FLAG_ONCE_NOT_LOCK) > 0) {
      this.core.longClickFlag &= ~FLAG_ONCE_NOT_LOCK;
      return false;
    }
    if((this.core.longClickFlag & FLAG_ONCE_PASS) > 0) {
      this.core.longClickFlag &= ~FLAG_ONCE_PASS;
      // The bits above the low byte carry an argument. For example, with flag 0x0340 the 0x40 bit
      // is cleared, 0x300 >>> 8 reports 3, and the mask then leaves 0.
      this.core.onUserLongClick(this.core.longClickFlag >>> 8);
      this.core.longClickFlag &= 0x0FF;
      return true;
    }
    if(this.core.editorOpenFlag) {
      // When lock and pass are both set for a mode, lock wins and nothing is reported.
      if((this.core.longClickFlag & FLAG_EDITOR_LOCK) > 0) {
        return true;
      }
      if((this.core.longClickFlag & FLAG_EDITOR_PASS) > 0) {
        this.core.onUserLongClick(0);
        return true;
      }
    } else {
      if((this.core.longClickFlag & FLAG_NORMAL_LOCK) > 0) {
        return true;
      }
      if((this.core.longClickFlag & FLAG_NORMAL_PASS) > 0) {
        this.core.onUserLongClick(0);
        return true;
      }
    }
    return false;
  }
}
