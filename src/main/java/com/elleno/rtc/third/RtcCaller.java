package com.elleno.rtc.third;

/**
 * 第三方呼叫者
 */
public interface RtcCaller {
}
