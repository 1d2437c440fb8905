/*
 * Receives the heytap push library's result callbacks and writes each to the Android log under the
 * tag "XG". Registration is the only callback that reshapes its data, and it passes the result
 * through toRegisterResult.
 */
package com.elleno.push;

import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

/**
 * oppo推送回调接口
 */
public class XGToOppo implements ICallBackResultService {

    public void toRegisterResult(int code, Object data) {
        Log.i("XG", "OnRegisterResult : code is " + code + ", token is " + data);
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        Log.i("XG", "onGetNotificationStatus : code is " + code + ", status is " + status);
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        Log.i("XG", "onGetPushStatus : code is " + code + ", status is " + status);
    }

    @Override
    public void onRegister(int code, String regId) {
        // The library's code 0 becomes 1 and any other code becomes 0, and the id is tagged with
        // its channel. For example, code 0 with regId "r1" gives toRegisterResult(1, "oppo@r1").
        toRegisterResult(code == 0 ? 1 : 0, "oppo@" + regId);
    }

    /*
     * 设置推送时间回调
     */
    @Override
    public void onSetPushTime(int code, String result) {
        Log.i("XG", "onSetPushTime : code is " + code + ", result is " + result);
    }

    @Override
    public void onUnRegister(int code) {
        Log.i("XG", "onUnRegister : code is " + code);
    }
}
