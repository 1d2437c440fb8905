/*
 * Shows a volume panel with a seek bar and a speaker/Bluetooth device picker, placed near a
 * caller-given point on screen. onLoad sizes and positions the panel and squares the seek bar's
 * drawables to its row height. It then syncs the Bluetooth row, the selected device, the seek bar
 * and the icon from AudioUtil before attaching listeners. Dragging the bar writes media and call
 * volumes and posts "mute" or "active" to entry. A "speaker" message re-reads the device state.
 */
package com.elleno.onetalk.view.tv;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AudioUtil;
import com.elleno.onetalk.util.VolumeAssistant;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

public class AuxiTalkAudioView implements AuxiPort, AuxiPost, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private CoreModal modal;
    private CoreActivity main;
    private String entry;
    private int leftMargin;
    private int bottomMargin;
    /**
     * Starts true when the caller opens the panel muted; while set, device changes leave the seek
     * bar where it is. A progress of 0 sets it and any other progress clears it.
     */
    private boolean mute;
    private ImageView ivSpeakerSelected;
    private ImageView ivBleSelected;
    private AudioUtil mAudioUtil;
    private SeekBar mSeekBar;
    private ImageView ivAudio;
    private TextView tvBle;
    private ImageView ivBle;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        JsonModal extras = data.asModal("extras");
        // Only when data has an "extras" modal are entry, the margins and mute read; otherwise
        // they stay null, 0 and false.
        if(extras != null) {
            entry = data.optString("entry");
            leftMargin = data.optInt("leftMargin");
            bottomMargin = data.optInt("bottomMargin");
            mute = data.optBoolean("mute");
            data.pop();
        }

        mAudioUtil = new AudioUtil(main);
        AuxiLayout rootLayout = (AuxiLayout) modal.getScaledLayout(R.layout.tv_talk_audio_view);

        LinearLayout soundLayout = (LinearLayout)rootLayout.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)soundLayout.getLayoutParams();
        // The panel is 28% of screen width but never narrower than a scaled 200; e.g. a 1920 px
        // screen gives 537.
        params.width = (int) (main.getScreenWidth() * 0.28);
        int min = modal.getScaledSize(200);
        if(params.width < min) {
            params.width = min;
        }
        // leftMargin arrives as the panel's centre x and becomes its left edge, clamped to the
        // screen; e.g. 100 - 537/2 = -168, clamped to 0.
        leftMargin = leftMargin - params.width / 2;
        if(leftMargin < 0) {
            leftMargin = 0;
        } else if(leftMargin + params.width > main.getScreenWidth()) {
            leftMargin = main.getScreenWidth() - params.width;
        }
        params.leftMargin = leftMargin;
        if(bottomMargin < 0) {
            bottomMargin = 0;
        }
        params.bottomMargin = bottomMargin;
        soundLayout.setLayoutParams(params);

        ivSpeakerSelected = rootLayout.findViewById(R.id.tf_patterns);
        ivBleSelected = rootLayout.findViewById(R.id.iv_ble_selected);

        ivAudio = rootLayout.findViewById(R.id.iv_audio);
        tvBle = rootLayout.findViewById(R.id.tv_ble);
        ivBle = rootLayout.findViewById(R.id.iv_ble);

        mSeekBar = rootLayout.findViewById(R.id.sb_audio);
        // The seek bar's parent row height sets every progress layer's height and, for a
        // GradientDrawable thumb, a square thumb of that size.
        int height1 = ((View)mSeekBar.getParent()).getLayoutParams().height;
        Drawable pDrawable = mSeekBar.getProgressDrawable();
        if(pDrawable != null && (pDrawable instanceof LayerDrawable)) {
            LayerDrawable layerDrawable = (LayerDrawable) pDrawable;
            for(int j = 0; j < layerDrawable.getNumberOfLayers(); j++) {
                layerDrawable.setLayerHeight(j, height1);
            }
        }
        Drawable tDrawable = mSeekBar.getThumb();
        if(tDrawable != null && (tDrawable instanceof GradientDrawable)) {
            GradientDrawable gradientDrawable = (GradientDrawable) tDrawable;
            gradientDrawable.setSize(height1, height1);
        }

        // These run before the seek bar listener is attached, so the progress set here only
        // updates the icon and does not write volumes back.
        updatePanel();
        updateDevice();
        setAudioStatus(mSeekBar.getProgress());

        mSeekBar.setOnSeekBarChangeListener(this);
        rootLayout.findViewById(R.id.iv_speaker).setOnClickListener(this);
        rootLayout.findViewById(R.id.iv_ble_speaker).setOnClickListener(this);

        rootLayout.setOnClickListener(this);
        rootLayout.setAgency(this);
        return rootLayout;
    }

    /**
     * The colour filter on the Bluetooth icon marks the greyed state, so repeated calls only
     * change colours when the connection state has flipped.
     */
    private void updatePanel() {
        if(mAudioUtil.isBleConn()) {
            if(ivBle.getColorFilter() != null) {
                tvBle.setTextColor(Color.WHITE);
                ivBle.clearColorFilter();
            }
        } else {
            if(ivBle.getColorFilter() == null) {
                tvBle.setTextColor(0xff8A9CAF);
                ivBle.setColorFilter(0xff8A9CAF);
            }
        }
    }

    /**
     * Bluetooth is selected only when change is true and a Bluetooth device is connected; anything
     * else selects the speaker. Once the listener is attached, a setProgress that changes the
     * value also runs onProgressChanged and writes the volumes.
     */
    private void changeDevice(boolean change) {
        if(change && mAudioUtil.isBleConn()) {
            if(ivBleSelected.getVisibility() != View.VISIBLE) {
                ivSpeakerSelected.setVisibility(View.INVISIBLE);
                ivBleSelected.setVisibility(View.VISIBLE);
            }
            if(!mute) {
                int present = getPresent(mAudioUtil.getBleCallVolume(), mAudioUtil.getMaxBleCallVolume());
                mSeekBar.setProgress(present);
            }
        } else {
            if(ivSpeakerSelected.getVisibility() != View.VISIBLE) {
                ivSpeakerSelected.setVisibility(View.VISIBLE);
                ivBleSelected.setVisibility(View.INVISIBLE);
            }
            if(!mute) {
                int present = getPresent(mAudioUtil.getCallVolume(), mAudioUtil.getMaxCallVolume());
                mSeekBar.setProgress(present);
            }
        }
    }

    private void updateDevice() {
        boolean usingBle = mAudioUtil.isUsingBle();
        changeDevice(usingBle);
    }

    /**
     * Maps 0 to mute, 1–33 to low, 34–66 to mid and 67 or more to high. The mute flag forces the
     * mute icon for any value.
     */
    private void setAudioStatus(int present) {
        if(mute) {
            ivAudio.setImageResource(R.drawable.volume_mute);
            return;
        }
        int idIcon = R.drawable.volume_mute;
        if(present != 0) {
            if(present < 34) {
                idIcon = R.drawable.volume_low;
            } else if(present < 67) {
                idIcon = R.drawable.volume_mid;
            } else {
                idIcon = R.drawable.volume_high;
            }
        }
        ivAudio.setImageResource(idIcon);
    }

    /**
     * Integer percent, truncated: volume 7 of 15 gives 700 / 15 = 46. A maxVolume of 0 throws
     * ArithmeticException.
     */
    private int getPresent(int volume, int maxVolume) {
        return volume * 100 / maxVolume;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_speaker) {
            modal.post(String.valueOf(1), entry);
        } else if(v.getId() == R.id.iv_ble_speaker) {
            // The Bluetooth choice is ignored while no Bluetooth device is connected. The speaker
            // choice posts even when entry is null.
            if(!mAudioUtil.isBleConn()) return;
            modal.post(String.valueOf(0), entry);
        } else {
            // Any other click, such as on the root background, closes the top layer and posts null
            // only if an entry was given.
            FixUtil.closeTop(main);
            if(entry != null) {
                modal.post(null, entry);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(progress == 0) {
            mute = true;
            ivAudio.setImageResource(R.drawable.volume_mute);
            modal.post("mute", entry);
        } else {
            mute = false;
            // Each volume is scaled from the 0–100 progress and rounded up, so any non-zero
            // progress gives at least 1; e.g. progress 50 with a maximum of 15 gives ceil(7.5) =
            // 8.
            double value = mAudioUtil.getMaxMediaVolume() * progress;
            mAudioUtil.setMediaVolume((int)Math.ceil(value / 100d));
            // Only the call volume of the device in use is written, alongside the media volume.
            if(mAudioUtil.isUsingBle()) {
                value = mAudioUtil.getMaxBleCallVolume() * progress;
                mAudioUtil.setBleCallVolume((int)Math.ceil(value / 100d));
            } else {
                mAudioUtil.setCallVolume((int)Math.ceil(mAudioUtil.getMaxCallVolume() * progress / 100d));
            }
            VolumeAssistant.update();
            setAudioStatus(progress);
            modal.post("active", entry);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onMessage(View view, String data, String target) {
        if(TextUtils.equals(target, "speaker")) {
            updatePanel();
            updateDevice();
        }
    }

}
