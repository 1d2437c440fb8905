package com.elleno.util;

/** 反馈任务 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public interface AjwxFeedback extends AjwxTask {
    /** 反馈状态(必须在主线程运行) */
    void postFeedback(Object value);
}
