/*
 * A LinearLayout twin of AuxiLayout: size changes, messages and destroy calls reach the agency
 * object only when it implements OnSizeEvent, AuxiPost or CoreFree respectively.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elleno.util.TaskDispatcher;

public class AuxiLinear extends LinearLayout implements CoreFree, AuxiPost {

    private Object agency;

    public AuxiLinear(Context context) {
        super(context);
    }

    public AuxiLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(agency instanceof OnSizeEvent){
            ((OnSizeEvent)agency).onSizeChanged(w, h, oldw, oldh);
        }
        // The first sizing from 0 by 0 triggers the agency's onShow(View) through
        // TaskDispatcher.postReflex, looked up by method name.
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
    /**
     * Only forwards to the agency; the layout itself and its children are not touched here.
     */
    public void destroy() {
        if (agency instanceof CoreFree) {
            ((CoreFree) agency).destroy();
        }
    }

    public Object getAgency() {
        return agency;
    }

    public void setAgency(Object agency) {
        this.agency = agency;
    }
}
