/*
 * Shows a sent voice message: a bubble using the send background, a text label, a play-status icon
 * and an optional speech prediction area. It is built on BaseSendViewHolder. A tap on the bubble
 * sends the message cid and audio URL to the callbacks. play() dims the icon until the next bind.
 * Prediction views come from a ViewStub, inflated lazily once per holder.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonDrawable;

public class AudioSendViewHolder extends BaseSendViewHolder {

    private final View content;
    private final TextView name;
    private final ImageView audioStatus;

    /**
     * All three remain null until the prediction stub is inflated; the code checks only
     * predictLoadingView to decide.
     */
    private View predictLoadingView;
    private View predictResultView;
    private TextView predictWord;

    public static AudioSendViewHolder newInstance(ViewGroup parent, boolean isShowName,
                                                  ChatContentAdapter.Callbacks callbacks) {
        View view = getBaseView(parent, R.layout.content_chat_audio_send);
        return new AudioSendViewHolder(view, isShowName, callbacks);
    }

    private AudioSendViewHolder(View itemView, boolean isShowName, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowName, callbacks);
        content = itemView.findViewById(R.id.ll_audio_panel);
        name = itemView.findViewById(R.id.tv_name);
        audioStatus = itemView.findViewById(R.id.iv_status);

        // Padding is captured before the background change because a new background drawable can
        // override it; it is put back just below.
        int left = content.getPaddingLeft();
        int right = content.getPaddingRight();
        int top = content.getPaddingTop();
        int bottom = content.getPaddingBottom();

        AppUtil.setBackgroundDrawable(content, new ButtonDrawable(
                AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_send)));

        content.setPadding(left, top, right, bottom);
    }

    @Override
    public void bind(ChatAdapter adapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(adapter, info, isSelecting, isSelected);
        name.setText(info.getContent());
        // Resets the dimming that play() applies, so a recycled row never starts out looking as if
        // it were playing.
        audioStatus.setAlpha(1f);

        final JsonModal extra = info.getExtras();
        // Having either "isPredicting" or "predict" shows the area; each child's visibility is
        // decided below.
        if (extra != null && (extra.optString("isPredicting") != null || extra.opt("predict") != null)) {
            if (predictLoadingView == null) {
                ViewStub stub = itemView.findViewById(R.id.vs_predict);
                stub.inflate();
                predictLoadingView = itemView.findViewById(R.id.predict_loading);
                predictResultView = itemView.findViewById(R.id.predict_result);
                predictWord = itemView.findViewById(R.id.tv_word);
            }
            boolean isPredicting = extra.optBoolean("isPredicting");
            // The loading indicator follows isPredicting alone; an empty or missing "predict"
            // value hides the result view on its own.
            predictLoadingView.setVisibility(isPredicting ? View.VISIBLE : View.GONE);

            String text = extra.optString("predict");
            if (!TextUtils.isEmpty(text)) {
                predictResultView.setVisibility(View.VISIBLE);
                predictWord.setText(text);
            } else {
                predictResultView.setVisibility(View.GONE);
            }
        } else if (predictLoadingView != null) {
            predictLoadingView.setVisibility(View.GONE);
            predictResultView.setVisibility(View.GONE);
        }

        // The listener is replaced on each bind and reads "url" only at tap time; with no URL
        // nothing happens.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extra != null) {
                    String url = extra.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        callbacks.onAudioClick(info.getCid(), url);
                    }
                }
            }
        });

        registerLongClickEvent(content, info, isSelecting);
    }

    /**
     * Dims the status icon to mark playback; bind sets alpha back to 1.
     */
    public void play() {
        audioStatus.setAlpha(0.5f);
    }
}
