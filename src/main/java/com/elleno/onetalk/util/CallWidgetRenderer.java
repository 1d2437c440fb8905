/*
 * Builds Android views from a JSON array of widget hosts and places them in a FrameLayout. Each
 * host that matches the requested zIndex becomes a vertical column of image and button elements.
 * The column is anchored to the top or bottom of the container and shifted by offsetY. Every pixel
 * value passes through the core view's getScaledSize. Images come either from a base64 data URI
 * decoded for Glide or from an http(s) URL fetched to a cache file through AvatarLoader. A tag
 * token on the view drops results that arrive after the view was given another image. Button taps
 * forward this renderer's sid and the element's entry to WebCallManager.
 */
package com.elleno.onetalk.util;

import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;

import java.io.File;

public final class CallWidgetRenderer {
    private final CoreActivity main;
    private final FixCoreView core;
    private final String sid;

    public CallWidgetRenderer(CoreActivity main, FixCoreView core, String sid) {
        this.main = main;
        this.core = core;
        this.sid = sid;
    }

    /**
     * Scales a layout value through the core view; widths, heights, margins, radii and font sizes
     * all use it.
     */
    public int size(int v) { return core.getScaledSize(v); }

    /**
     * Returns dft when the string cannot be parsed. For example, the empty default of a missing
     * titleColor falls back to white.
     */
    public static int color(String color, int dft) {
        try {
            return Color.parseColor(color);
        }catch (Exception ignored) {
            return  dft;
        }
    }

    public void render(FrameLayout container, JsonModal widgets, boolean inSession, int zIndex) {
        // Clears old views first, so each call replaces the layer; a null or non-array input
        // leaves the container empty.
        container.removeAllViews(); if(widgets == null || !widgets.isArray()) return;
        for(int i = 0; i < widgets.length(); i++){
            JsonModal host  = widgets.optModal(i); if(host == null || !host.isObject()) continue;
            // Hosts of other layers are skipped, so each zIndex is drawn by its own call into its
            // own container.
            if(host.optInt("zIndex") != zIndex) continue;
            // Outside a session, only hosts whose displayTiming is 1 are shown.
            if(!inSession && host.optInt("displayTiming") != 1) continue;
            LinearLayout root = new LinearLayout(main); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
            JsonModal elements = host.optModal("elements");
            if(elements != null && elements.isArray()) for(int j = 0; j < elements.length(); j++){
                JsonModal element = elements.optModal(j); if(element == null || !element.isObject()) continue;
                View E = element(element); if(E == null) continue;
                // A size is applied only when its key is present; otherwise the element wraps its
                // content.
                LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                        element.exist("width")? size(element.optInt("width")) : LinearLayout.LayoutParams.WRAP_CONTENT,
                        element.exist("height")? size(element.optInt("height")) : LinearLayout.LayoutParams.WRAP_CONTENT);
                root.addView(E, ep);
            }
            // Any position other than "bottom", including a missing one, anchors the column to the
            // top.
            boolean isBottom = "bottom".equals(host.optString("position", ""));
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | (isBottom? Gravity.BOTTOM : Gravity.TOP));
            int offsetY = size(host.optInt("offsetY"));
            // The offset becomes the margin on the anchored edge, pushing the column inward from
            // that edge.
            if(isBottom) param.bottomMargin = offsetY; else param.topMargin = offsetY;
            container.addView(root, param);
        }
    }

    private View element(JsonModal element) {
        if("image".equals(element.optString("type", ""))) {
            ImageView image = new ImageView(main);
            String contentMode = element.optString("contentMode", "fill");
            // "contain" maps to FIT_CENTER and "cover" to CENTER_CROP; any other value, including
            // the default "fill", stretches with FIT_XY.
            image.setScaleType("contain".equals(contentMode) ? ImageView.ScaleType.FIT_CENTER
                    : "cover".equals(contentMode) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
            // Each image() call with a non-empty string replaces the view's tag token, so an http
            // placeholder still downloading is dropped once a non-empty url has been set.
            image(image, element.optString("placeholderImage", ""));
            image(image, element.optString("url", ""));
            // When "radius" is absent, the value under the "raidus" key is used.
            round(image, size(element.optInt("radius", element.optInt("raidus"))));
            return image;
        }
        // Elements of any other type give null, which render skips.
        if(!"button".equals(element.optString("type", ""))) return null;
        LinearLayout B = new LinearLayout(main);
        B.setGravity(Gravity.CENTER);
        String iconPosition = element.optString("iconPosition", "left");
        // A top or bottom icon stacks the button vertically; left, right or any other value lays
        // it out in a row.
        B.setOrientation("top".equals(iconPosition) || "bottom".equals(iconPosition) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        TextView label = new TextView(main);
        label.setText(element.optString("title", ""));
        label.setGravity(Gravity.CENTER);
        label.setTextColor(color(element.optString("titleColor", ""), Color.WHITE));
        // fontSize is scaled through size(), the same way as the icon beside it.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size(element.optInt("fontSize", 15)));
        label.setTypeface(Typeface.DEFAULT, element.optInt("fontBold") == 1 ? Typeface.BOLD : Typeface.NORMAL);
        B.addView(label);
        if(element.optString("icon", "").length() > 0) {
            ImageView icon = new ImageView(main);
            image(icon, element.optString("icon", ""));
            // The icon is square, with a side equal to the scaled fontSize, so it matches the
            // label height.
            int iconSize = size(element.optInt("fontSize", 15));
            boolean iconFirst = "left".equals(iconPosition) || "top".equals(iconPosition);
            // With only the label present, index 0 puts the icon before the label and index 1 puts
            // it after.
            B.addView(icon, iconFirst ? 0 : 1, new LinearLayout.LayoutParams(iconSize, iconSize));
        }
        JsonModal background = element.optModal("background");
        if(background != null && background.isObject()) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(color(background.optString("color", ""), Color.TRANSPARENT));
            bg.setCornerRadius(size(background.optInt("radius")));
            B.setBackgroundDrawable(bg);
        }
        // Buttons are enabled unless "enabled" is set to something other than 1.
        B.setEnabled(element.optInt("enabled", 1) == 1);
        final String entry = element.optString("entry", "");
        // Without an entry, the button gets no click handler.
        if(entry.length() > 0) B.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                WebCallManager.getInstance().click(sid, entry);
            }
        });
        return B;
    }

    private void round(View image, final int radius) {
        // Outline clipping needs API 21; below that, or with a radius of 0 or less, the image
        // stays square.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || radius <= 0) return;
        image.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rectangle is taken from the view's size when the outline is requested, so it
                // follows later layout changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        image.setClipToOutline(true);
    }

    public void image(final ImageView image, String uri) {
        // The fresh token marks the latest request on this view; the async callback compares
        // against it.
        if(uri.length() == 0) return; final Object token = new Object(); image.setTag(token);
        // For a data URI, the text after ";base64," (8 characters) is decoded; invalid base64
        // throws IllegalArgumentException, which is ignored, leaving the view unchanged.
        int index = uri.indexOf(";base64,"); if(index >= 0) { try {
            Glide.with(main).load(Base64.decode(uri.substring(index + 8), Base64.DEFAULT)).into(image);
        }catch (IllegalArgumentException ignored){} return; }
        // Strings that are neither base64 nor http(s) are ignored after the token is set.
        if(!uri.startsWith("https://") && !uri.startsWith("http://")) return;
        AvatarLoader.load(uri, null, new AvatarLoader.Callback<File>() {
            @Override public File onLoadImage(String uri) {
                // Reuses the cache file for this URI when it exists; otherwise it downloads into
                // it, and a failed download yields null.
                String path = CdnUploadTask.getCachePathSafe(main, uri);
                File file = new File(path);
                if(!file.exists() && !main.getMainHttp().writeTo(uri, null, null, null, file)) return null;
                return file;
            }
            @Override public void onAvailableImage(File image2) {
                // Skips a missing file, a finishing activity, or a view that has since received a
                // newer request.
                if(image2 == null || main.isFinishing() || image.getTag() != token) return;
                Glide.with(main).load(image2).into(image);
            }
        });
    }
}
