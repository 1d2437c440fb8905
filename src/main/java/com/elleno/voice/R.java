package com.elleno.voice;

/**
 * 资源索引列表
 */
public final class R {
    private R() {
    }
}
