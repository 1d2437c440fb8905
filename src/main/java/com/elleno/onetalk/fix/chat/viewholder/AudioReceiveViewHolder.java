/*
 * Shows a received voice message inside the shared receive frame: a bubble with a text label and
 * play-status icon, plus an optional speech prediction area with a loading indicator and result
 * text. Tapping the bubble passes the message cid and audio URL to the callbacks. play() dims the
 * status icon, and the next bind restores it. Prediction views come from a ViewStub inflated once,
 * the first time a message carries prediction data.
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

public class AudioReceiveViewHolder extends BaseReceiveViewHolder {

    private final View content;
    private final TextView name;
    private final ImageView audioStatus;

    /**
     * Null until the prediction stub is inflated; predictLoadingView being null is the test for
     * that.
     */
    private View predictLoadingView;
    private View predictResultView;
    private TextView predictWord;

    public static AudioReceiveViewHolder newInstance(ViewGroup parent, boolean isShowName,
                                                     ChatContentAdapter.Callbacks callbacks) {
        View view = getBaseView(parent, R.layout.content_chat_audio_receive);
        return new AudioReceiveViewHolder(view, isShowName, callbacks);
    }
    private AudioReceiveViewHolder(View itemView, boolean isShowName, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowName, callbacks);
        content = itemView.findViewById(R.id.ll_audio_panel);
        name = itemView.findViewById(R.id.tv_name);
        audioStatus = itemView.findViewById(R.id.iv_status);

        // Setting a background drawable can replace a view's padding with the drawable's own, so
        // the layout values are saved here and restored after.
        int left = content.getPaddingLeft();
        int right = content.getPaddingRight();
        int top = content.getPaddingTop();
        int bottom = content.getPaddingBottom();

        AppUtil.setBackgroundDrawable(content, new ButtonDrawable(
                AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_read)));

        content.setPadding(left, top, right, bottom);
    }

    @Override
    public void bind(ChatAdapter adapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(adapter, info, isSelecting, isSelected);
        // Undoes any dimming from play(), since a recycled holder may have been playing for
        // another message.
        audioStatus.setAlpha(1f);
        name.setText(info.getContent());

        final JsonModal extra = info.getExtras();
        // The prediction area appears if extras have either key, even when both values end up
        // hiding their views.
        if (extra != null && (extra.optString("isPredicting") != null || extra.opt("predict") != null)) {
            if (predictLoadingView == null) {
                ViewStub stub = itemView.findViewById(R.id.vs_predict);
                stub.inflate();
                predictLoadingView = itemView.findViewById(R.id.predict_loading);
                predictResultView = itemView.findViewById(R.id.predict_result);
                predictWord = itemView.findViewById(R.id.tv_word);
            }
            boolean isPredicting = extra.optBoolean("isPredicting");
            // Loading and result are set separately, so both can show at once, e.g. isPredicting
            // true with a partial "predict" text.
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

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message without extras or with an empty "url" ignores the tap.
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
     * Half alpha marks this row as playing; there is no undo here, only the reset in bind.
     */
    public void play() {
        audioStatus.setAlpha(0.5f);
    }
}
