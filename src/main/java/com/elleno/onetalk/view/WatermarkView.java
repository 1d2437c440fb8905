/*
 * Renders a text watermark as a TextView and can burn it into a JPEG on disk. setOptions builds a
 * template with ${date}, ${address}, ${longitude} and ${latitude} placeholders, records which ones
 * appear in typesFlag, and sets position, size and color. updateContent then fills the template,
 * either refreshing the date directly or starting a LocateClient whose onLocationChanged callback
 * fills it and closes the client. drawToBitmap must run after layout, since it snapshots this view
 * and scales it by the image-to-parent size ratio.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.map.LocateApi;
import com.elleno.map.LocateClient;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreMock;

import java.io.FileOutputStream;

/**
 * 在原始JPEG上绘制付结果
 * <p>目前可显示的项目包括：位置经纬度信息、位置的地址信息、当前时间</p>
 */
public class WatermarkView extends TextView implements LocateApi.LocationListener {
    public WatermarkView(Context ctx) {
        super(ctx);
    }

    /**
     * Bit set of placeholders in content: 1 longitude/latitude, 2 address, 4 date. Bits are only
     * ORed in, never cleared, so a later setOptions keeps the bits of earlier calls.
     */
    private int typesFlag;
    private String content;

    private void appendType(StringBuilder b, String type) {
        if ("date".equals(type)) {
            b.append("时间：${date}" + '\n');
            typesFlag |= 4;
        } else if ("address".equals(type)) {
            b.append("地点：${address}" + '\n');
            typesFlag |= 2;
        } else if ("location".equals(type)) {
            b.append("经度：${longitude}" + '\n');
            b.append("纬度：${latitude}" + '\n');
            typesFlag |= 1;
        }
    }
    public void setOptions(JsonModal opts) {
        StringBuilder b = new StringBuilder();
        // Type names are read by index from opts between the non-null asModal call and pop; the
        // later key reads come after the pop.
        if (opts.asModal("types") != null) {
            int idx, len = opts.length();
            for (idx = 0; idx < len; ++idx) {
                appendType(b, opts.optString(idx));
            }
            opts.pop();
        }
        String text = opts.optString("text");
        if (text != null) b.append(text);
        // With neither types nor text, it falls back to date plus address, which also sets bits 4
        // and 2, so updateContent will start a location lookup.
        if (b.length() == 0) {
            appendType(b, "date");
            appendType(b, "address");
        }
        // content keeps the placeholders as a template and each render replaces into a copy, so
        // renders can repeat; only the date is filled now, and location placeholders show raw
        // until a result arrives.
        content = b.toString().trim();
        if ((typesFlag & 4) != 0) { // 同步绑定当前时间
            String date = String.format("%tF %<tT", System.currentTimeMillis());
            setText(content.replace("${date}", date));
        } else {
            setText(content);
        }

        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Position is matched by substring, so "top-right" gives TOP|RIGHT with topMargin offsetY
        // and rightMargin offsetX; only the exact "center" ignores offsets, and a value with no
        // known word leaves gravity 0.
        String pos = opts.optString("position", "bottom-left");
        if ("center".equals(pos)) {
            parms.gravity = Gravity.CENTER;
        } else {
            int offX = WebCoreMock.getGlobalSize(opts.optInt("offsetX"));
            int offY = WebCoreMock.getGlobalSize(opts.optInt("offsetY"));
            parms.gravity = 0;
            if (pos.contains("top")) {
                parms.gravity |= Gravity.TOP;
                parms.topMargin = offY;
            }
            if (pos.contains("bottom")){
                parms.gravity |= Gravity.BOTTOM;
                parms.bottomMargin = offY;
            }
            if (pos.contains("left")){
                parms.gravity |= Gravity.LEFT;
                parms.leftMargin = offX;
            }
            if (pos.contains("right")){
                parms.gravity |= Gravity.RIGHT;
                parms.rightMargin = offX;
            }
        }
        setLayoutParams(parms);

        setTextSize(opts.optFloat("fontSize", 12));

        int color;
        String cs = opts.optString("color");
        if (cs == null) {
            color = Color.WHITE;
        } else {
            color = Color.parseColor(cs);
        }
        // Opacity 0..1 becomes the alpha byte and replaces any alpha of the parsed color: 0.5
        // gives (int)127.5 = 127, so white becomes 0x7FFFFFFF.
        int a = (int)(opts.optFloat("opacity", 1)*255);
        color = (a << 24) | (color & 0xffffff);
        setTextColor(color);
    }

    private LocateClient client;

    public void updateContent() {
        if ((typesFlag & 3) != 0) {
            // A non-null client means a request is pending; onLocationChanged clears it, so
            // repeated calls start no second client.
            if (client != null) return;
            client = new LocateClient();
            // 如果需要地址信息，打开地址信息获取开关
            client.start(getContext(), this, (typesFlag & 2) != 0);
        } else if ((typesFlag & 4) != 0) {
            String date = String.format("%tF %<tT", System.currentTimeMillis());
            this.setText(content.replace("${date}", date));
        }
    }

    /**
     * Fills the template only when errorCode is 0, otherwise the shown text stays. Coordinates get
     * six decimals (116.4 becomes 116.400000), the address comes from the title key, and the date
     * is refreshed too.
     */
    @Override
    public void onLocationChanged(JsonModal jsonModal, int errorCode, String errorInfo, long l) {
        if (errorCode == 0) {
            String text = content;
            if ((typesFlag & 1) != 0) {
                String longitude = String.format("%.6f", jsonModal.optDouble("longitude"));
                text = text.replace("${longitude}", longitude);
                String latitude = String.format("%.6f", jsonModal.optDouble("latitude"));
                text = text.replace("${latitude}", latitude);
            }
            if ((typesFlag & 2) != 0) {
                String addr = jsonModal.optString("title", "");
                text = text.replace("${address}", addr);
            }
            if ((typesFlag & 4) != 0) { // 再次绑定当前时间
                String date = String.format("%tF %<tT", System.currentTimeMillis());
                text = text.replace("${date}", date);
            }
            setText(text);
        }

        // Closed and cleared on success and error alike, so the next updateContent can start a new
        // request.
        client.close();
        client = null;
    }

    /**
     * Overwrites the JPEG at imgPath with this view's current rendering drawn on top. The view
     * needs a laid-out parent, whose size drives scaling; an unreadable image returns at once, and
     * any exception ends the work silently.
     */
    public void drawToBitmap(String imgPath) {
        Bitmap b1 = null, b2 = null;
        FileOutputStream out = null;
        try {
            b1 = BitmapFactory.decodeFile(imgPath);
            if (b1 == null) return;

            b2 = b1.copy(b1.getConfig(), true);
            Canvas canvas = new Canvas(b2);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // 1. 获取我的bitmap
            this.setDrawingCacheEnabled(true);
            Bitmap map = this.getDrawingCache();
            // 2. 把我的bitmap绘制到目标图

            View griview = (View)getParent();
            int minPix = Math.min(griview.getWidth(), griview.getHeight());
            int maxPix = Math.max(griview.getWidth(), griview.getHeight());
            int minRaw = Math.min(b1.getWidth(), b1.getHeight());
            int maxRaw = Math.max(b1.getWidth(), b1.getHeight());
            // Compares short side with short side and long with long, so orientation does not
            // matter, and takes the larger ratio: a 1080x1920 parent and a 3000x4000 image give
            // max(2.78, 2.08) = 2.78.
            float scale = Math.max((float)minRaw/minPix, (float)maxRaw/maxPix);
            // 需要根据原始图像的大小和目标图像的大小进行坐标的换算

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.getLayoutParams();
            // 放缩后的图像尺寸
            Rect scaled = new Rect(0, 0, (int)(map.getWidth()*scale), (int)(map.getHeight()*scale));
            Rect dstRect = new Rect(0, 0, b1.getWidth(), b1.getHeight());
            // Uses the on-screen gravity inside the full image. Margins exist only on sides named
            // in position, so for bottom-left the sums are just the scaled offsetX and offsetY.
            Gravity.apply(lp.gravity, scaled.width(), scaled.height(), dstRect,
                    (int)((lp.leftMargin + lp.rightMargin)*scale),
                    (int)((lp.topMargin + lp.bottomMargin)*scale), scaled);
            canvas.drawBitmap(map, null, scaled, paint);
            // 清理绘图缓存
            this.setDrawingCacheEnabled(false);
            this.destroyDrawingCache();

            out = new FileOutputStream(imgPath);
            b2.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception xe) {
        }

        try {
            if (b1 != null)  b1.recycle();
            if (b2 != null)  b2.recycle();
            if (out != null) out.close();
        } catch (Exception xe) {
        }
    }
}
