/*
 * Shows a menu whose share and picture-quality labels reflect the share and definition flags
 * passed in. Any click closes the menu and reports the clicked view's tag to entry.
 */
package com.elleno.onetalk.view.tv;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;

public class AuxiTalksMoreView implements AuxiPort, View.OnClickListener {
    private AuxiModal modal;
    private CoreActivity main;
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");
        boolean hd = data.optBoolean("definition");
        boolean share = data.optBoolean("share");

        View rootLayout = modal.getScaledLayout(R.layout.tv_talks_more_view);
        TextView tvShare = rootLayout.findViewById(R.id.tv_shareen);
        // When sharing, the label offers to end sharing in the warning colour; otherwise it offers
        // to start sharing in white.
        tvShare.setText((share ? "结束共享" : "共享画面"));
        tvShare.setTextColor(share ? main.getResColor(R.color.plus_warn) : Color.WHITE);
        ImageView ivShare = rootLayout.findViewById(R.id.iv_microphone);
        ivShare.setImageResource(R.drawable.live_screen_share);

        TextView tvVideo = rootLayout.findViewById(R.id.tv_videoen);
        // The label offers the quality not in use: fast mode when definition is true, high
        // definition otherwise.
        tvVideo.setText(hd ? "开启极速画质" : "开启高清画质");
        ImageView ivVideo = rootLayout.findViewById(R.id.iv_video);
        ivVideo.setImageResource(R.drawable.live_definition);

        rootLayout.findViewById(R.id.lt_videoen).setOnClickListener(this);
        rootLayout.findViewById(R.id.lt_microphone).setOnClickListener(this);

        rootLayout.findViewById(R.id.lt_accountssalt).setOnClickListener(this);
        rootLayout.findViewById(R.id.lt_camera).setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        return rootLayout;
    }

    @Override
    public void onClick(View v) {
        // Every click closes the top layer first; only views carrying a tag also post that tag as
        // a string to entry, so untagged views such as the root just close.
        FixUtil.closeTop(main);
        if(v.getTag() != null) {
            modal.post(String.valueOf(v.getTag()), entry);
        }
    }

}
