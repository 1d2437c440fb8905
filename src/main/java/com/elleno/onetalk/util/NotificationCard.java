/*
 * Turns a JSON description into a custom notification layout and posts the send or cancel work
 * through TaskDispatcher under one fixed notification code. send() picks one of three layouts
 * based on whether progress and image keys exist. It fills title, content, optional progress
 * labels and an icon through the helper methods. Styled text is built as spans, either from one
 * text object or from an array of them. The title text becomes the ticker, and no notification is
 * sent when there is no title.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.io.File;

public class NotificationCard implements Runnable {
    public static final int NOTIFICATION_CODE = 6;

    private String ticker;
    private RemoteViews remote;
    /**
     * 1 means cancel the notification; any other value sends the stored ticker and remote views.
     */
    private int what;

    public NotificationCard(int what) {
        this.what = what;
    }

    @Override
    public void run() {
        CoreActivity act = CoreActivity.getActivity(0);
        // Both branches use the same NOTIFICATION_CODE, so a new send replaces the previous card
        // and a cancel removes it.
        if(what != 1) {
            AppUtil.sendNotification(act, NOTIFICATION_CODE, 0, 0, AssistUtil.createIntent(act),
                    ticker, remote);
        } else {
            AppUtil.cancelNotification(act, NOTIFICATION_CODE);
        }
    }

    /**
     * Appends one text segment and styles only that segment, from its start offset to the new end
     * of the builder. Missing styling keys leave the segment unstyled.
     */
    private static void setHtml(SpannableStringBuilder ssb, JsonModal modal) {
        int offStart = ssb.length();
        ssb.append(modal.optString("text"));
        String fontColor = modal.optString("fontColor");
        if(fontColor != null) {
            ForegroundColorSpan spanColor = new ForegroundColorSpan(Color.parseColor(fontColor));
            ssb.setSpan(spanColor, offStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        float fontSize = modal.optFloat("fontSize");
        // Sizes of 1 or less, including a missing value read as 0, are ignored; the second span
        // argument makes the size count in dp.
        if(fontSize > 1) {
            AbsoluteSizeSpan spanSize = new AbsoluteSizeSpan((int)fontSize, true);
            ssb.setSpan(spanSize, offStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        boolean fontBold = modal.optBoolean("fontBold");
        if(fontBold) {
            StyleSpan spanStyle = new StyleSpan(android.graphics.Typeface.BOLD);
            ssb.setSpan(spanStyle, offStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    /**
     * View-wide size and color are set on the TextView itself, and per-segment styles come from
     * setHtml. A top-level bold flag then bolds the whole built text.
     */
    private static void setText(RemoteViews remote, int tvId, float fontSize, String fontColor,
                        boolean fontBold, SpannableStringBuilder ssb, JsonModal modal) {
        if(fontSize > 1) remote.setFloat(tvId, "setTextSize", fontSize);
        if(fontColor != null) remote.setInt(tvId, "setTextColor", Color.parseColor(fontColor));
        // An array contributes one segment per element in order; each ofModal is matched by pop
        // before the next element is read.
        if(modal.isArray()) {
            for (int i = 0; i < modal.length(); i++) {
                modal.ofModal(i);
                setHtml(ssb, modal);
                modal.pop();
            }
        } else {
            setHtml(ssb, modal);
        }
        // Applied after all segments so the span covers the full text length.
        if(fontBold) ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        remote.setTextViewText(tvId, ssb);
    }
    /**
     * Places the icon inside a 54 dp box and loads its bitmap from a data URI, a cached file, or
     * the launcher icon as a fallback. signLayout controls how the text panel is padded around the
     * icon.
     */
    private static void setImage(RemoteViews remote, JsonModal modal, boolean signLayout) {
        final float density = CoreActivity.DEVICE_DENSITY;
        // Example at density 2: a 20 by 10 size object gives a 108 px box, a 40 px wide image,
        // spaceX 34 and spaceY (108 - 20) / 2 = 44.
        int boxSize = (int)(54 * density);
        int imgWidth;
        int spaceX;
        int spaceY;
        if(modal.asModal("size") != null) {
            imgWidth = (int)(modal.optInt("width") * density);
            int imgHeight = (int)(modal.optInt("height") * density);
            // center the image inside the icon box
            spaceX = (boxSize - imgWidth) / 2;
            spaceY = (boxSize - imgHeight) / 2;
            modal.pop();
        } else {
            // With no size, a 28 dp image with 13 dp padding on each side fills the box exactly:
            // 13 + 28 + 13 = 54.
            imgWidth = (int)(28 * density);
            spaceX = spaceY = (int)(13 * density);
        }
        // signLayout true pads the panel's right side by spaceX plus the image width; otherwise
        // the panel gets spaceX on the left and the full box width on the right.
        if(signLayout) {
            remote.setViewPadding(R.id.ll_panel, 0, 0, spaceX+imgWidth, 0);
        } else {
            remote.setViewPadding(R.id.ll_panel, spaceX, 0, boxSize, 0);
        }
        remote.setViewPadding(R.id.iv_icon, spaceX, spaceY, spaceX, spaceY);

        CoreActivity act = CoreActivity.getActivity(0);
        Bitmap bmp = null;
        String url = modal.optString("url");
        if(url != null) {
            // A URL containing ;base64, is decoded inline; any other URL is read from its cache
            // file, which is downloaded first when it does not exist.
            int b64_pos = url.indexOf(";base64,");
            if(b64_pos == -1) {
                File img_f = new File(CdnUploadTask.getCachePathSafe(act, url));
                if (img_f.exists() || act.getMainHttp().writeTo(url, null, null, null, img_f)) {
                    bmp = BitmapFactory.decodeFile(img_f.getAbsolutePath());
                }
            } else {
                // Skips the eight characters of ;base64, so only the encoded payload is decoded.
                b64_pos += 8;
                byte[] data = Base64.decode(url.substring(b64_pos), Base64.DEFAULT);
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        remote.setViewVisibility(R.id.iv_icon, View.VISIBLE);
        // A failed download, missing URL or undecodable data falls back to the app's launcher
        // icon.
        if(bmp == null) bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.ic_launcher);
        remote.setImageViewBitmap(R.id.iv_icon, bmp);
    }
    /**
     * Fills the plain card: background, title, optional content and optional icon. Returns the
     * title text, or null when there is no title.
     */
    private static String createDefault(RemoteViews remote, JsonModal modal) {
        String bgColor = modal.optString("bgColor");
        // A missing bgColor falls back to a fixed dark color; an invalid color string makes
        // Color.parseColor throw.
        int color = bgColor != null ? Color.parseColor(bgColor) : 0xff2c343f;
        remote.setInt(R.id.fl_notice, "setBackgroundColor", color);
        float fontSize = modal.optFloat("fontSize");
        String fontColor = modal.optString("fontColor");
        boolean fontBold = modal.optBoolean("fontBold");
        String ret = null;

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if(modal.asModal("title") != null) {
            setText(remote, R.id.tv_title, fontSize, fontColor, fontBold, ssb, modal);
            modal.pop();
            // The ticker is the title's plain text with all spans dropped.
            ret = ssb.toString();
        }
        if(modal.asModal("content") != null) {
            remote.setViewVisibility(R.id.tv_text, View.VISIBLE);
            setText(remote, R.id.tv_text, fontSize, fontColor, fontBold, new SpannableStringBuilder(), modal);
            modal.pop();
        } else {
            remote.setViewVisibility(R.id.tv_text, View.GONE);
        }
        if(modal.asModal("image") != null) {
            setImage(remote, modal, true);
            modal.pop();
        } else {
            // Without an image the icon is hidden and the panel padding is reset to zero.
            remote.setViewPadding(R.id.ll_panel, 0, 0, 0, 0);
            remote.setViewVisibility(R.id.iv_icon, View.GONE);
        }
        return ret;
    }
    /**
     * Same as createDefault, except that the background goes on ll_panel and an optional progress
     * object supplies side labels and the bar value.
     */
    private static String createProgress(RemoteViews remote, JsonModal modal) {
        String bgColor = modal.optString("bgColor");
        int color = bgColor != null ? Color.parseColor(bgColor) : 0xff2c343f;
        remote.setInt(R.id.ll_panel, "setBackgroundColor", color);
        float fontSize = modal.optFloat("fontSize");
        String fontColor = modal.optString("fontColor");
        boolean fontBold = modal.optBoolean("fontBold");
        String ret = null;

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if(modal.asModal("title") != null) {
            setText(remote, R.id.tv_title, fontSize, fontColor, fontBold, ssb, modal);
            modal.pop();
            ret = ssb.toString();
        }
        if(modal.asModal("content") != null) {
            remote.setViewVisibility(R.id.tv_text, View.VISIBLE);
            setText(remote, R.id.tv_text, fontSize, fontColor, fontBold, new SpannableStringBuilder(), modal);
            modal.pop();
        } else {
            remote.setViewVisibility(R.id.tv_text, View.GONE);
        }
        //progress
        if(modal.asModal("progress") != null) {
            // Each label view is shown only when its key exists, so a stale label from an earlier
            // layout state stays hidden.
            if(modal.asModal("leftTitle") != null) {
                remote.setViewVisibility(R.id.tv_dot1, View.VISIBLE);
                setText(remote, R.id.tv_dot1, fontSize, fontColor, fontBold, new SpannableStringBuilder(), modal);
                modal.pop();
            } else {
                remote.setViewVisibility(R.id.tv_dot1, View.GONE);
            }
            if(modal.asModal("rightTitle") != null) {
                remote.setViewVisibility(R.id.tv_dot2, View.VISIBLE);
                setText(remote, R.id.tv_dot2, fontSize, fontColor, fontBold, new SpannableStringBuilder(), modal);
                modal.pop();
            } else {
                remote.setViewVisibility(R.id.tv_dot2, View.GONE);
            }
            // Read inside the progress object; a missing value gives 0, an empty bar.
            int progress = modal.optInt("progress");
            remote.setInt(com.zhihu.matisse.R.id.progress_horizontal, "setProgress", progress);
            modal.pop();
        }
        return ret;
    }

    /**
     * Builds the views on the calling thread and then posts the actual notify. Returns
     * NOTIFICATION_CODE when a card was queued, or 0 when the description has no title.
     */
    public static int send(JsonModal modal, int id) {
        CoreActivity act = CoreActivity.getActivity(0);
        RemoteViews remote;
        String ticker;
        // A progress key with an image uses card3 and places the icon before the progress fields
        // are filled; without an image it uses card2.
        if(modal.exist("progress")) {
            if(modal.asModal("image") != null) {
                remote = new RemoteViews(act.getPackageName(), R.layout.view_notification_card3);
                setImage(remote, modal, false);
                modal.pop();
            } else {
                remote = new RemoteViews(act.getPackageName(), R.layout.view_notification_card2);
            }
            ticker = createProgress(remote, modal);
        } else {
            remote = new RemoteViews(act.getPackageName(), R.layout.view_notification_card);
            ticker = createDefault(remote, modal);
        }
        // With no title there is no ticker, so nothing is posted.
        if(ticker == null) return 0;
        NotificationCard card = new NotificationCard(0);
        card.remote = remote;
        card.ticker = ticker;
        TaskDispatcher.post(card);
        return NOTIFICATION_CODE;  //正常发送
    }
    /**
     * Always cancels the single NOTIFICATION_CODE card through a posted task.
     */
    public static void cancel(int id) {
        TaskDispatcher.post(new NotificationCard(1));
    }
}
