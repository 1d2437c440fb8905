package com.elleno.util;

/** 任务端口 */
public interface AjwxPort {
    /** 运行任务对象(反馈必须在主线程运行) */
    Object runAjwxObj(String cmd, JsonModal modal, AjwxTask task);
}
