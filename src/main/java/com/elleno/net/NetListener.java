package com.elleno.net;

/**
 * 请求状态监听器，用于检测请求处理结果
 */
public interface NetListener {

    /**
     * 请求完成回调方法
     * @param status 请求完成状态
     * @return true：不再进行后续处理
     */
    boolean onComplete(int status);
}
