package com.elleno.util;

/** 分配任务 */
public interface AjwxPost {
    /** 提交结果 */
    void post(Object value);
}
