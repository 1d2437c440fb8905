/*
 * Is an ImageView that passes size changes, messages and destroy calls on to the object given to
 * setAgency. Each call is forwarded only when that object implements the matching interface. With
 * no agency set, all three calls do nothing beyond the base behavior, because instanceof is false
 * for null.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

public class AuxiImageView extends ImageView implements CoreFree, AuxiPost {
    private Object agency;

    public AuxiImageView(Context context) {
        super(context);
    }

    public AuxiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class updates first, so the agency sees the new size already applied.
        super.onSizeChanged(w, h, oldw, oldh);
        if (agency instanceof OnSizeEvent) {
            ((OnSizeEvent) agency).onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public void onMessage(View agent, String value, String type) {
        if (agency instanceof AuxiPost) {
            ((AuxiPost) agency).onMessage(agent, value, type);
        }
    }

    @Override
    public void destroy() {
        if (agency instanceof CoreFree) {
            ((CoreFree) agency).destroy();
        }
    }

    /**
     * The agency can be replaced or cleared at any time, because every forward checks its type
     * again.
     */
    public void setAgency(Object agency) {
        this.agency = agency;
    }
}
