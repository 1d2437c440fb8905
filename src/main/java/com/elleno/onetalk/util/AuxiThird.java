/*
 * Declares what a third-party page may ask the host for: tasks by message code, with or without an
 * argument; user selection; and paired adding and removing of chat and RTC listeners keyed by hid
 * and sid.
 */
package com.elleno.onetalk.util;

import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;

/**
 * 第三方页面（小程序）可代为执行的任务
 * msg: 1 map pick, 2 image, 3 photo, 103 video, 4/7 file, 5 user, 6/106 gallery, 8 picture menu,
 * 9 dictation, 10 QR code, 11 screenshot, 12 sensors. The result is posted to the task; false
 * means another task is still pending.
 */
public interface AuxiThird {

    boolean openTask(int msg, Object arg, AjwxTask task);

    boolean openTask(int msg, AjwxTask task);

    boolean selectUser(JsonModal extra, AjwxTask task);

    void addChatListener(String hid, String charset, boolean reset);

    void removeChatListener(String hid);

    void addRtcListener(String sid, String charset);

    void removeRtcListener(String sid);
}
