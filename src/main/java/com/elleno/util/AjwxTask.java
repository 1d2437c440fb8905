package com.elleno.util;

/** 运行任务 */
@SuppressWarnings("unused")
public interface AjwxTask extends Runnable, AjwxPost {
}
