/*
 * A SurfaceViewRenderer whose release also detaches the view from its parent, moving that work
 * onto the main thread when needed.
 */
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.lang.reflect.Method;

public class YuvImageRenderer extends SurfaceViewRenderer implements VideoRenderer.Callbacks {
    public YuvImageRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public YuvImageRenderer(Context context) {
        super(context);
    }
    /**
     * Removes the view from its parent and releases it; off the UI thread this blocks until done.
     */
    @Override
    public void release() {
        if(Looper.myLooper() != Looper.getMainLooper()){
            try {
                // Posts a task built from this release method to the main looper and waits in
                // get(); any failure surfaces as a RuntimeException.
                Method m = getClass().getDeclaredMethod("release");
                UiValueTask t = new UiValueTask(m, null,this);
                new Handler(Looper.getMainLooper()).post(t);
                t.get();
                return;
            }catch (Exception e){
                throw new RuntimeException("Fail to join current thread to remove renderer.",e);
            }
        }
        // On the main thread the view is detached before the renderer itself is released.
        ViewGroup v = (ViewGroup) getParent();
        if(v !=null)v.removeView(this);
        super.release();
    }
}
