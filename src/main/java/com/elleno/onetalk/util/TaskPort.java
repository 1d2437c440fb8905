/*
 * Receives a pending activity's result through response, or cancel when none arrives.
 */
package com.elleno.onetalk.util;

import android.content.Intent;

/**
 * 等待Activity结果的任务端口: 有结果时response, 未返回结果时cancel
 */
public interface TaskPort {
    void cancel();

    void response(int requestCode, int resultCode, Intent data);
}
