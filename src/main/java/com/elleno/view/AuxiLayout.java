/*
 * A FrameLayout that passes its size changes, messages and destroy calls on to an attached agency
 * object, each only when the agency implements the matching interface; with no agency these calls
 * do nothing.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elleno.util.TaskDispatcher;

public class AuxiLayout extends FrameLayout implements CoreFree, AuxiPost {

    private Object agency;

    public AuxiLayout(Context context) {
        super(context);
    }

    public AuxiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(agency instanceof OnSizeEvent){
            ((OnSizeEvent)agency).onSizeChanged(w, h, oldw, oldh);
        }
        // An old size of 0 by 0 marks the first layout, so onShow(View) is invoked on the agency
        // by name through TaskDispatcher.postReflex, with this view as argument.
        if(oldh == 0 && oldw == 0 && agency instanceof OnShowEvent){
            TaskDispatcher.postReflex(agency, "onShow",
                new Class[] { android.view.View.class }, new Object[] { this });
        }
    }

    public void onMessage(View view, String message, String action) {
        if (agency instanceof AuxiPost) {
            ((AuxiPost) agency).onMessage(view, message, action);
        }
    }
    public void destroy() {
        if (agency instanceof CoreFree) {
            ((CoreFree) agency).destroy();
        }
    }

    public Object getAgency() {
        return agency;
    }

    /**
     * Can be replaced at any time; later callbacks go to the new object.
     */
    public void setAgency(Object agency) {
        this.agency = agency;
    }
}
