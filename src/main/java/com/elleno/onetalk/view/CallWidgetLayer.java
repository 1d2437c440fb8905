/*
 * Holds the call widgets that a CallWidgetRenderer draws for one session and layer. update builds
 * a signature from the widgets' string form plus joined, such as the widgets text followed by
 * "true", and redraws only when that signature differs from the last one rendered.
 */
package com.elleno.onetalk.view;

import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.CallWidgetRenderer;
import com.elleno.util.JsonModal;

public final class CallWidgetLayer extends FrameLayout {
    private final int layer;
    private final CallWidgetRenderer renderer;
    private String rendered;

    public CallWidgetLayer(CoreActivity main, FixCoreView core, String sessId, int layer) {
        super(main);
        this.layer = layer;
        this.renderer = new CallWidgetRenderer(main, core, sessId);
    }

    public void update(JsonModal widgets, boolean joined) {
        String sign = widgets + "" + joined;
        if (sign.equals(rendered)) return;
        rendered = sign;
        renderer.render(this, widgets, joined, layer);
    }
}
