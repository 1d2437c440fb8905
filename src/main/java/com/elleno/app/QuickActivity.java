package com.elleno.app;

import android.content.Intent;
import android.os.Bundle;

import com.elleno.view.BaseLayout;
import com.elleno.view.BaseRender;
import com.elleno.view.WebQuickRender;

@SuppressWarnings("all") //默认不校验
public class QuickActivity extends CoreActivity {

    public static String MAIN_DEP_ACTION;
    public static int MAIN_DEP_STATUS;

    public static final String EXTRA_DATA_KEY = "extra_data";
    public static final String WEB_DATA_KEY = "web_data_type";

    public BaseLayout newBaseLayout() {
        return new BaseLayout(this);
    }
    public BaseRender newBaseRender() {
        return new WebQuickRender();
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //依赖页面未就绪时先跳转到依赖页面
        if(MAIN_DEP_ACTION != null && MAIN_DEP_STATUS == 0) {
            Intent intent = new Intent(MAIN_DEP_ACTION);
            startActivity(intent);
        } else {
            baseLayout = newBaseLayout();
            baseLayout.useRender(newBaseRender());
            setContentView(baseLayout, getFitsLayoutParams());
        }
    }
    public void finish() {
        super.finish();
        // Called after super.finish so the finish animations apply. TRANSITION_FINISH_FADE applies
        // to one finish only.
        if(TRANSITION_ANIMATION != null && TRANSITION_ANIMATION.length > 3) {
            int ct = 3;
            if(TRANSITION_FINISH_FADE) {
                TRANSITION_FINISH_FADE = false;
                if(TRANSITION_ANIMATION.length > 5) ct = 5;
            }
            overridePendingTransition(TRANSITION_ANIMATION[2], TRANSITION_ANIMATION[ct]);
        }
    }
    protected void onDestroy() {
        clearBaseLayout();
        super.onDestroy();
    }
}
