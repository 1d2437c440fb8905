/*
 * Logs under the Trace tag the milliseconds since the last mark. The mark is set at construction
 * or by start() and moved to now by every trace call, so consecutive traces time consecutive
 * steps.
 */
package com.elleno.onetalk.util;

import com.elleno.util.Logger;

public class TraceTimer {
  private long dm;
  private long em;

  public TraceTimer() {
    dm = System.currentTimeMillis();
  }

  public void start() {
    dm = System.currentTimeMillis();
  }

  public void trace(String tag, int step) {
    em = System.currentTimeMillis();
    Logger.t("Trace", String.format("%s: [%d] %d", tag, step, em - dm));
    dm = em;
  }

  public void trace(String tag) {
    em = System.currentTimeMillis();
    Logger.t("Trace", String.format("%s: %d", tag, em - dm));
    dm = em;
  }
}
