package com.elleno.stat;

import android.content.Intent;

import com.elleno.app.CoreActivity;

/** Umeng工具(统计已停用,仅保留空实现) */
public class UMUtil {
    /** 全局初始化 */
    public static void start(CoreActivity main, String appKey) {
    }

    /** 基础统计 */
    public static void count(String className, Object pageInfo) {
    }

    //////////////////////////////////////////////////////////
    // 页面切换统计

    /** 启动页面 */
    public static void startPage(String key) {
    }

    /** 启动页面 */
    public static void startPage(Intent intent) {
    }

    /** 关闭页面 */
    public static void closePage(String closeKey) {
    }

    /** 关闭页面 */
    public static void closePage(Intent intent) {
    }

    /** 暂停会话 */
    public static void pauseSession() {
    }

    /** 恢复会话 */
    public static void resumeSession() {
    }

    /** 结束会话 */
    public static void close(CoreActivity main) {
    }
}
