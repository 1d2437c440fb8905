/*
 * Finds web addresses in a TextView's text with Patterns.WEB_URL and covers each with an
 * AutoLinkSpan that hands the address to EasyClickableSpan and draws it underlined. The span's
 * colour depends on whether the bubble is the user's own. The view's text and movement method are
 * replaced only when at least one address qualifies.
 */
package com.elleno.onetalk.fix.chat;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.widget.TextView;

import com.elleno.onetalk.util.EasyClickableSpan;

import java.util.regex.Matcher;

/**
 * A web address in a text bubble: underlined, in a colour readable on the sender's or the
 * receiver's bubble, and opened in the app when tapped.
 */
public class AutoLinkSpan extends EasyClickableSpan {
    private final boolean isSelf;

    private AutoLinkSpan(String url, boolean isSelf) {
        super(url);
        this.isSelf = isSelf;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Opaque white on the user's own bubble and a fixed opaque colour on others, underlined on
        // both.
        ds.setColor(isSelf ? 0xFFFFFFFF : 0xFF1E8AE8);
        ds.setUnderlineText(true);
    }

    /** Makes the web addresses in the view's text links. */
    public static void updateUrlSpan(TextView view, boolean isSelf) {
        CharSequence text = view.getText();
        if (text == null || text.length() == 0) return;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        SpannableString spannable = null;
        while (matcher.find()) {
            String url = matcher.group();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (!url.startsWith("www.")) continue;
                url = "http://" + url;
            }
            // Created only at the first qualifying match, so text without links is left untouched;
            // the span covers the match as written, not the url with its added scheme.
            if (spannable == null) spannable = new SpannableString(text);
            spannable.setSpan(new AutoLinkSpan(url, isSelf), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (spannable == null) return;
        view.setText(spannable);
        // Without LinkMovementMethod, taps would not reach the clickable spans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
