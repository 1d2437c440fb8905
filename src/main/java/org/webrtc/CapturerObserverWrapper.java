/*
 * Wraps a capturer's CapturerObserver so that frames can be filtered before they reach it. The
 * static create puts a wrapper in place of the observer that a VideoCapturerMock holds under the
 * key "capturerObserver", and reset puts the wrapped observer back. The check helpers read what is
 * installed there. Start and stop events pass straight through, and only frames go through the
 * interceptor.
 */
package org.webrtc;

import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.Constructor;

public class CapturerObserverWrapper implements CapturerObserver {

    /**
     * Key used by every getCapturerObserver and setCapturerObserver call, so all the static
     * helpers act on the same slot.
     */
    private static final String FIELD_OBSERVER = "capturerObserver";

    private CapturerObserver observer;
    /**
     * May be null; even when set, it affects frames only if it is a CapturerInterceptorV2.
     */
    private CapturerInterceptor interceptor;

    private CapturerObserverWrapper(CapturerObserver observer) {
        this.observer = observer;
    }

    public CapturerObserver getObserver() {
        return observer;
    }

    public void setObserver(CapturerObserver observer) {
        this.observer = observer;
    }

    public CapturerInterceptor getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(CapturerInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        observer.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        observer.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // Copied to a local so a concurrent setInterceptor cannot swap it between the check and
        // the call. A plain CapturerInterceptor is ignored here; a V2 that returns null drops the
        // frame, and one that returns another frame replaces it.
        CapturerInterceptor interceptor = this.interceptor;
        if (interceptor != null && interceptor instanceof CapturerInterceptorV2) {
            frame = ((CapturerInterceptorV2) interceptor).onVideoFrameCaptured(frame);
            if (frame == null) {
                // intercept 视频帧不触发后续方法
                return;
            }
        }
        observer.onFrameCaptured(frame);
    }

    @Nullable
    public static CapturerObserverWrapper create(VideoCapturerMock capturer, Class<? extends CapturerObserverWrapper> clazz) {
        try {
            Object observer = capturer.getCapturerObserver(FIELD_OBSERVER);
            if (observer != null) {
                // The given class must declare a constructor that takes exactly one
                // CapturerObserver; a missing constructor or any other failure is logged and gives
                // null. If the slot already holds a wrapper, the new one wraps it, and one reset
                // removes only the outer layer.
                Constructor<? extends CapturerObserverWrapper> constructor = clazz.getDeclaredConstructor(CapturerObserver.class);
                CapturerObserverWrapper wrapper = constructor.newInstance(observer);
                capturer.setCapturerObserver(FIELD_OBSERVER, wrapper);
                return wrapper;
            }
        } catch (Exception e) {
            Log.e("RTC", "create capturer observer error", e);
        }
        return null;
    }

    @Nullable
    public static CapturerObserverWrapper create(VideoCapturerMock capturer) {
        return create(capturer, CapturerObserverWrapper.class);
    }

    public static void reset(VideoCapturerMock capturer) {
        try {
            Object observer = capturer.getCapturerObserver(FIELD_OBSERVER);
            // Restores only the directly wrapped observer; any other value in the slot is left as
            // it is.
            if (observer instanceof CapturerObserverWrapper) {
                capturer.setCapturerObserver(FIELD_OBSERVER, ((CapturerObserverWrapper) observer).observer);
            }
        } catch (Exception e) {
            Log.e("RTC", "reset capturer observer error", e);
        }
    }

    @Nullable
    public static CapturerObserverWrapper check(VideoCapturerMock capturer) {
        try {
            Object observer = capturer.getCapturerObserver(FIELD_OBSERVER);
            if (observer instanceof CapturerObserverWrapper) {
                return (CapturerObserverWrapper) observer;
            }
        } catch (Exception e) {
            Log.e("RTC", "check capturer observer error", e);
        }
        return null;
    }

    @Nullable
    public static CapturerInterceptor checkInterceptor(VideoCapturerMock capturer) {
        CapturerObserverWrapper wrapper = check(capturer);
        return wrapper == null ? null : wrapper.interceptor;
    }

    @Nullable
    public static CapturerObserver checkObserver(VideoCapturerMock capturer) {
        try {
            Object observer = capturer.getCapturerObserver(FIELD_OBSERVER);
            if (observer instanceof CapturerObserverWrapper) {
                return ((CapturerObserverWrapper) observer).observer;
            }
            // An unwrapped observer is returned as it is; a value of another type fails the cast,
            // which is logged and gives null.
            return (CapturerObserver) observer;
        } catch (Exception e) {
            Log.e("RTC", "check capturer observer error", e);
        }
        return null;
    }
}
