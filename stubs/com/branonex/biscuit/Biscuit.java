// Stand-in for Biscuit (com.branonex.biscuit), the image compressor: with(context).path(..).originalName(..)
// .build().syncCompress(out) scales each image down to at most 1280 px on its long side and writes it as a JPEG
// into the app's cache (keeping the original file name when asked), and gives back the paths written (the
// original path for a file it can't decode). The project's own R.java beside it stays.
package com.branonex.biscuit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Biscuit {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 66;

    private final List<String> paths;
    private final File targetDir;
    private final boolean originalName;

    private Biscuit(Builder builder) {
        this.paths = builder.paths;
        this.targetDir = new File(builder.context.getCacheDir(), "biscuit_cache");
        this.originalName = builder.originalName;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** Compresses each path in turn; out[i] gets the result of the i-th path. */
    public void syncCompress(String[] out) {
        for (int i = 0; i < paths.size() && i < out.length; i++) {
            out[i] = compress(paths.get(i), i);
        }
    }

    private String compress(String path, int index) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return path;
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return path;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            float scale = MAX_SIDE / (float) side;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) return path;
        String name = new File(path).getName();
        if (!originalName) name = System.currentTimeMillis() + "_" + index + ".jpg";
        File target = new File(targetDir, name);
        try (OutputStream stream = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream);
        } catch (IOException e) {
            return path;
        } finally {
            bitmap.recycle();
        }
        return target.getAbsolutePath();
    }

    public static class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private boolean originalName;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder path(String path) {
            paths.add(path);
            return this;
        }

        public Builder originalName(boolean originalName) {
            this.originalName = originalName;
            return this;
        }

        public Biscuit build() {
            return new Biscuit(this);
        }
    }
}
