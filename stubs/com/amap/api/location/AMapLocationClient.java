// Stand-in for the AMap location SDK's AMapLocationClient. It answers as the AMap service does when it cannot be
// reached: each start reports, on the main thread, a location with error code 4 (connection failure) to the listener.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the AMap client, this never asks a location service. Each start posts one error-code-4
 * result, and with onceLocation unset it still reports only once instead of once per interval.
 */
public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) this.listener = null;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started || listener == null) return;
                if (option.isOnceLocation()) started = false;
                AMapLocation failed = new AMapLocation("lbs");
                failed.setTime(System.currentTimeMillis());
                failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
                failed.setErrorInfo("location service unreachable");
                listener.onLocationChanged(failed);
            }
        });
    }

    public void stopLocation() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
