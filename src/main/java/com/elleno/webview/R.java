package com.elleno.webview;

/**
 * 资源索引列表
 */
public final class R {
    private R() {
    }
}
