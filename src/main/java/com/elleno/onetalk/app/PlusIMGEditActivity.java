/*
 * Wraps the image editor. It registers with PowerAssistant, pads the layouts, and puts in an image
 * model whose scale is capped at 2. When Done is pressed, it writes the edited bitmap as JPEG at
 * quality 80 to the path in the "IMAGE_SAVE_PATH" extra. Both outcomes go through finish(int),
 * which first closes a RecordActivity if one is the current CoreActivity, then sets the result
 * code.
 */
package com.elleno.onetalk.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.elleno.app.CoreActivity;
import com.elleno.imageeditor.IMGEditActivity;
import com.elleno.imageeditor.core.IMGImage;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.PowerAssistant;
import com.elleno.view.WebCoreMock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class PlusIMGEditActivity extends IMGEditActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerAssistant.addActivity(this);

        final int p = WebCoreMock.getGlobalSize(8);
        findViewById(R.id.rl1).setPadding(p, p, p, p);
        findViewById(R.id.editor_layout).setPadding(p, p, p, p);

        // Replaces the view's private image model before setImageBitmap, so the bitmap loads into
        // the capped model; on failure the original model is kept silently.
        try {
            Class<?> clz = mImgView.getClass();
            Field f = clz.getDeclaredField("mImage");
            f.setAccessible(true);
            PlusIMGImage img = new PlusIMGImage();
            f.set(mImgView, img);
        } catch (Exception e) {
        }

        mImgView.setImageBitmap(getBitmap());
    }

    @Override
    public void onDoneClick() {
        String path = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        // With no path nothing is saved and the caller gets RESULT_CANCELED.
        if (TextUtils.isEmpty(path)) {
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        Bitmap bitmap = mImgView.saveBitmap();
        if (bitmap == null) {
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        FileOutputStream outputStream = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            // Directories are created only when missing; a failure is thrown into the catch below
            // and logged.
            if (!parent.exists() && !parent.mkdirs()) {
                // 创建目录失败
                throw new FileNotFoundException("parent cannot create");
            }
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "bitmap save error", e);
        } finally {
            // Closed in finally so the stream is released whether or not compress threw.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after the catch as well, so RESULT_OK is set once a path and bitmap exist.
        this.finish(Activity.RESULT_OK);
    }

    private void finish(int resultCode) {
        CoreActivity ca = CoreActivity.getActivity(-1);
        // Only a RecordActivity found by getActivity(-1) is finished along with this screen.
        if (ca instanceof RecordActivity) {
            ca.finish();
        }
        setResult(resultCode);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        CoreActivity ca = CoreActivity.getActivity(-1);
        PlusUtil.handleFcKeyEvent(ca, event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PowerAssistant.removeActivity(this);
    }

    class PlusIMGImage extends IMGImage {
        @Override
        public float getScale() {
            // Example: a base scale of 3.5 is reported as 2, and 1.2 stays 1.2.
            return Math.min(super.getScale(), 2);
        }
    }
}
