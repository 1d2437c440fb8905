/*
 * Keeps one process-wide instance, which setView replaces and dispose drops, owning a surface and
 * the renderer views added to it. Each create builds a renderer, records it in the list and adds
 * it to the surface on the main thread. Renderers placed by percentages also keep their numbers in
 * percents, so layoutAll can redo their margins and sizes when the surface first reports creation
 * or later changes size. update changes an existing renderer's place, scaling and mirroring;
 * moving it to explicit params removes it from percents, so later relayouts leave it alone.
 */
package org.webrtc;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Places the renderers of one GLSurfaceMock. A renderer is a YuvImageRenderer child of the
 * surface, laid out either by percentages of the surface size (x, y, width, height in 0..100) or
 * by explicit layout params; later renderers lie above earlier ones. The ready callback given to
 * setView runs once the surface has its size (onSurfaceCreated).
 */
public class VideoRendererGui {
    /**
     * Shared by all static methods; setView replaces it, so renderers made before a second setView
     * stay with the old surface and its lists.
     */
    private static VideoRendererGui instance;

    private final GLSurfaceMock surface;
    private Runnable readyCallback;
    private boolean surfaceCreated;
    private final ArrayList<YuvImageRenderer> yuvImageRenderers = new ArrayList<>();
    /**
     * Per percent-placed renderer: x, y, width, height, the scaling type's ordinal and the mirror
     * flag as 1 or 0. Keyed by identity and guarded by its own monitor, not the instance's.
     */
    private final IdentityHashMap<YuvImageRenderer, int[]> percents = new IdentityHashMap<>();

    private VideoRendererGui(GLSurfaceMock surface) {
        this.surface = surface;
        surface.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Relayouts only when the width or height changed, not on a plain move; a 1000 by
                // 600 surface turning to 600 by 1000 redoes every percent renderer.
                if (r - l != or - ol || b - t != ob - ot) layoutAll();
            }
        });
    }

    public static synchronized void setView(GLSurfaceMock surface, Runnable eglContextReadyCallback) {
        instance = new VideoRendererGui(surface);
        instance.readyCallback = eglContextReadyCallback;
    }

    public static synchronized VideoRendererGui getInstance() {
        return instance;
    }

    /**
     * The flag and the callback are taken under the class lock, but the layout and the callback
     * run outside it. A repeated call, or a call with no instance, does nothing, so the ready
     * callback runs at most once per setView.
     */
    public static void onSurfaceCreated() {
        VideoRendererGui gui;
        Runnable ready;
        synchronized (VideoRendererGui.class) {
            gui = instance;
            if (gui == null || gui.surfaceCreated) return;
            gui.surfaceCreated = true;
            ready = gui.readyCallback;
            gui.readyCallback = null;
        }
        gui.layoutAll();
        if (ready != null) ready.run();
    }

    public static synchronized ArrayList<YuvImageRenderer> getYuvImageRenderers() {
        return instance == null ? null : instance.yuvImageRenderers;
    }

    public static synchronized void dispose() {
        instance = null;
    }

    private static VideoRendererGui require() {
        VideoRendererGui gui = instance;
        if (gui == null) throw new RuntimeException("Attempt to create yuv renderer before setting GLSurfaceMock view.");
        return gui;
    }

    public static YuvImageRenderer create(int x, int y, int width, int height,
                                          RendererCommon.ScalingType scalingType, boolean mirror) {
        // The range check comes before require, so bad numbers fail even when no view is set.
        checkPercents(x, y, width, height);
        VideoRendererGui gui = require();
        YuvImageRenderer renderer = gui.newRenderer(scalingType, mirror, null);
        synchronized (gui.percents) {
            gui.percents.put(renderer, new int[]{x, y, width, height, scalingType.ordinal(), mirror ? 1 : 0});
        }
        // Sizes come from the surface as it is now; before the surface is measured they are zero,
        // and layoutAll corrects them once the size is known.
        gui.attach(renderer, gui.paramsOf(x, y, width, height));
        return renderer;
    }

    public static YuvImageRenderer create(FrameLayout.LayoutParams params,
                                          RendererCommon.ScalingType scalingType, boolean mirror) {
        return create(params, scalingType, mirror, null);
    }

    public static YuvImageRenderer create(FrameLayout.LayoutParams params, RendererCommon.ScalingType scalingType,
                                          boolean mirror, RendererCommon.RendererEvents events) {
        VideoRendererGui gui = require();
        YuvImageRenderer renderer = gui.newRenderer(scalingType, mirror, events);
        gui.attach(renderer, params);
        return renderer;
    }

    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                              RendererCommon.ScalingType scalingType, boolean mirror) {
        checkPercents(x, y, width, height);
        // Unlike create, this silently ignores a missing instance or a renderer that is not a
        // YuvImageRenderer.
        VideoRendererGui gui = instance;
        if (gui == null || !(renderer instanceof YuvImageRenderer)) return;
        YuvImageRenderer view = (YuvImageRenderer) renderer;
        synchronized (gui.percents) {
            gui.percents.put(view, new int[]{x, y, width, height, scalingType.ordinal(), mirror ? 1 : 0});
        }
        gui.apply(view, gui.paramsOf(x, y, width, height), scalingType, mirror);
    }

    public static void update(VideoRenderer.Callbacks renderer, FrameLayout.LayoutParams params,
                              RendererCommon.ScalingType scalingType, boolean mirror) {
        VideoRendererGui gui = instance;
        if (gui == null || !(renderer instanceof YuvImageRenderer)) return;
        YuvImageRenderer view = (YuvImageRenderer) renderer;
        synchronized (gui.percents) {
            gui.percents.remove(view);
        }
        gui.apply(view, params, scalingType, mirror);
    }

    private static void checkPercents(int x, int y, int width, int height) {
        // Each value must lie in 0..100 and the window must end inside the surface: x 60 with
        // width 50 fails, since 60 + 50 = 110 > 100.
        if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0 || height > 100
                || x + width > 100 || y + height > 100) {
            throw new RuntimeException("Incorrect window parameters.");
        }
    }

    private YuvImageRenderer newRenderer(RendererCommon.ScalingType scalingType, boolean mirror,
                                         RendererCommon.RendererEvents events) {
        YuvImageRenderer renderer = new YuvImageRenderer(surface.getContext());
        renderer.init(null, events);
        renderer.setScalingType(scalingType);
        renderer.setMirror(mirror);
        synchronized (this) {
            yuvImageRenderers.add(renderer);
        }
        return renderer;
    }

    private FrameLayout.LayoutParams paramsOf(int x, int y, int width, int height) {
        int sw = surface.getWidth(), sh = surface.getHeight();
        // Integer division truncates. On a 1080 by 1920 surface, x 25 and width 50 give a left
        // margin of 270 and a width of 540, while y 33 gives a top margin of 1920 * 33 / 100 =
        // 633.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sw * width / 100, sh * height / 100);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.leftMargin = sw * x / 100;
        lp.topMargin = sh * y / 100;
        return lp;
    }

    private void layoutAll() {
        final ArrayList<YuvImageRenderer> list;
        synchronized (percents) {
            // The keys are copied under the lock so apply runs without holding it. Each entry is
            // read again below, since update may have changed or removed it in the meantime.
            list = new ArrayList<>(percents.keySet());
        }
        for (YuvImageRenderer r : list) {
            int[] p;
            synchronized (percents) {
                p = percents.get(r);
            }
            // A renderer removed in between yields null and is skipped; the stored ordinal maps
            // back to its scaling type through values().
            if (p != null) apply(r, paramsOf(p[0], p[1], p[2], p[3]), RendererCommon.ScalingType.values()[p[4]], p[5] == 1);
        }
    }

    private void onUi(Runnable r) {
        // On the main thread the change is made at once; from any other thread it is posted to the
        // surface, so it happens later and in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else surface.post(r);
    }

    private void attach(final YuvImageRenderer renderer, final FrameLayout.LayoutParams params) {
        onUi(new Runnable() {
            @Override
            public void run() {
                // The parent check keeps a renderer from being added twice when an earlier apply
                // already added it.
                if (renderer.getParent() == null) surface.addView(renderer, params);
            }
        });
    }

    private void apply(final YuvImageRenderer renderer, final FrameLayout.LayoutParams params,
                       final RendererCommon.ScalingType scalingType, final boolean mirror) {
        onUi(new Runnable() {
            @Override
            public void run() {
                renderer.setScalingType(scalingType);
                renderer.setMirror(mirror);
                // An update that reaches a renderer not yet attached adds it with the new params
                // instead.
                if (renderer.getParent() == null) surface.addView(renderer, params);
                else renderer.setLayoutParams(params);
            }
        });
    }
}
