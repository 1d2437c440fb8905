// Stand-in for the SIP terminal engine com.elleno.onetalk.util.SipSdk, loaded by class name through RtcThird.create: the engine is not available here, so it
// never passes checkRtc, reports itself not ready to the page that binds it (onThirdReady(false)) and not connected, and answers a dial
// with a failed connection (-2).
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.rtc.third.RtcThird;

public class SipSdk extends RtcThird {
    public static boolean checkRtc(Context context) {
        return false;
    }

    public static void startRtc(Context context) {
    }

    public static void closeRtc(Context context) {
    }

    public static void releaseRtc(Context context) {
    }

    @Override
    public void bind(Object returns) {
        super.bind(returns);
        callWorker("onThirdReady", new Object[]{boolean.class}, new Object[]{false});
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void callSyn(Object eid, String payload) {
        super.callSyn(eid, payload);
        callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{-2, null});
    }
}
