/*
 * Shows a recording hint overlay whose state is driven by string messages. A value starting with
 * cancel switches to the cancel look, and one starting with start switches to the level look. Any
 * other value is read as a decibel number that picks a level icon, unless the cancel look is
 * showing. layout asks an agency to lay this class out by its simple name.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

/**
 * 录音状态提示
 * 功能：显示音量、取消状态
 */
public class AuxiAudioRecording implements AuxiPort, AuxiPost, CoreFree {
    private TextView mTvHint;
    private ImageView mIvStatus;
    private View mLlStatus;
    private View mFlBack;

    /**
     * Set by a cancel message and cleared by a start message; while it is set, level values are
     * ignored.
     */
    private boolean isCancel;

    /**
     * 初始化时调用
     */
    @Override
    public View onLoad(Object cv, int w, int h, JsonModal rs) {
        CoreModal core = new CoreModal(cv);
        AuxiLayout view = (AuxiLayout) core.getScaledLayout(R.layout.auxi_audio_recording);
        view.setAgency(this);

        mTvHint = (TextView) view.findViewById(R.id.tv_hint);
        mLlStatus = view.findViewById(R.id.ll_status);
        mFlBack = view.findViewById(R.id.fl_back);
        mIvStatus = (ImageView) view.findViewById(R.id.iv_status);

        return view;
    }

    /**
     * 推送事件
     */
    @Override
    public void onMessage(View ui, String value, String key) {
        // The checks run in order, so any other text must parse as a double or parseDouble throws.
        if (value.startsWith("cancel")) {
            isCancel = true;
            mFlBack.setVisibility(View.VISIBLE);
            mLlStatus.setVisibility(View.GONE);
            mTvHint.setBackgroundResource(R.drawable.audio_dialog_hint_bg);
        } else if (value.startsWith("start")) {
            isCancel = false;
            mFlBack.setVisibility(View.GONE);
            mLlStatus.setVisibility(View.VISIBLE);
            mTvHint.setBackgroundColor(Color.TRANSPARENT);
        } else if (!isCancel) {//录音中
            updateDB(Double.parseDouble(value));
        }
    }

    /**
     * Uses the fix.layout task for a FixCoreView agency and layout for any other, with type $t and
     * the key set to this class's simple name.
     */
    public static void layout(AjwxPort agency) {
        JsonModal call = new JsonModal(false);
        call.put("type", "$t");
        call.put("key", AuxiAudioRecording.class.getSimpleName());
        if(agency instanceof FixCoreView) {
            AjwxUtil.runAjwxTask(agency, "fix.layout", call, null);
        } else {
            AjwxUtil.runAjwxTask(agency, "layout", call, null);
        }
    }

    /**
     * set db-value of image
     *
     * @param db db value
     */
    private void updateDB(double db) {
        // Tens of decibels pick the icon: below 40 shows none, 40 to 79 step through four icons,
        // and 80 to 149 use the top one. Example: 57.3 gives 5 and status1. Values of 150 or more
        // match no case and leave the icon unchanged.
        switch ((int) (db / 10)) {
            case 0:
            case 1:
            case 2:
            case 3:
                mIvStatus.setImageDrawable(null);
                break;
            case 4:
                mIvStatus.setImageResource(R.drawable.audio_recording_status0);
                break;
            case 5:
                mIvStatus.setImageResource(R.drawable.audio_recording_status1);
                break;
            case 6:
                mIvStatus.setImageResource(R.drawable.audio_recording_status2);
                break;
            case 7:
                mIvStatus.setImageResource(R.drawable.audio_recording_status3);
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                mIvStatus.setImageResource(R.drawable.audio_recording_status4);
                break;
        }
    }

    public void destroy() {
    }
}
