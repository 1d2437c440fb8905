/*
 * When created, calls AssistUtil.showAnyway and ChatHandler.cancelGhost, in addition to the page
 * reporting inherited from AuxiActivity.
 */
package com.elleno.onetalk.app;

import android.os.Bundle;

import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;

public class AlertActivity extends AuxiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AssistUtil.showAnyway(this);
        ChatHandler.cancelGhost(this);
    }

}
