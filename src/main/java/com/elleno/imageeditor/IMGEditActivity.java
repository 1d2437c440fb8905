/*
 * An activity that loads a picture from a content URI, hands it to IMGView for editing, and writes
 * the view's rendered result back out. onCreate wires the cancel, done and undo buttons and two
 * radio groups to this class, then decodes the picture with getBitmap; a null result shows a toast
 * and finishes. The mode group and the colour group share one onCheckedChanged and are told apart
 * by the checked id. onDoneClick asks the view for a rendered bitmap, creates any missing parent
 * folders, and compresses the bitmap to JPEG at quality 80.
 */
package com.elleno.imageeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elleno.imageeditor.core.IMGMode;
import com.elleno.imageeditor.core.IMGView;
import com.elleno.onetalk.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits a picture (extra IMAGE_URI): doodle in a colour, mosaic, undo; done writes the result as
 * a JPEG to the path in IMAGE_SAVE_PATH and answers RESULT_OK, cancel answers RESULT_CANCELED.
 */
public class IMGEditActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * The longest side kept after decoding; larger pictures are subsampled by powers of two until
     * both sides fit.
     */
    private static final int MAX_SIDE = 2048;

    protected IMGView mImgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_activity);
        mImgView = (IMGView) findViewById(R.id.image_canvas);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_done).setOnClickListener(this);
        findViewById(R.id.btn_undo).setOnClickListener(this);
        ((RadioGroup) findViewById(R.id.rg_modes)).setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.cg_colors)).setOnCheckedChangeListener(this);
        // Decoding runs on the main thread during onCreate; on failure the activity finishes
        // before any bitmap reaches the view.
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            Toast.makeText(this, R.string.image_open_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mImgView.setImageBitmap(bitmap);
    }

    /** The picture of IMAGE_URI, scaled down to at most MAX_SIDE pixels a side; null when it can't be read. */
    public Bitmap getBitmap() {
        Uri uri = getIntent().getParcelableExtra("IMAGE_URI");
        if (uri == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        decode(uri, options);
        // Zero or negative sizes mean the stream could not be decoded as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
        // Uses fresh options so inJustDecodeBounds from the first pass does not carry over.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inMutable = true;
        return decode(uri, options);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) {
        // Each pass opens its own stream, because the first pass consumes the one it reads.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.tv_done) {
            onDoneClick();
        } else if (id == R.id.btn_undo) {
            mImgView.undo();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_doodle) mImgView.setMode(IMGMode.DOODLE);
        else if (checkedId == R.id.rb_mosaic) mImgView.setMode(IMGMode.MOSAIC);
        else if (checkedId == R.id.cr_red) mImgView.setPenColor(getResources().getColor(R.color.image_color_red));
        else if (checkedId == R.id.cr_white) mImgView.setPenColor(getResources().getColor(R.color.image_color_white));
        else if (checkedId == R.id.cr_yellow) mImgView.setPenColor(getResources().getColor(R.color.image_color_yellow));
        else if (checkedId == R.id.cr_blue) mImgView.setPenColor(getResources().getColor(R.color.image_color_blue));
    }

    /** Writes the edited picture to IMAGE_SAVE_PATH. */
    public void onDoneClick() {
        String path = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        Bitmap bitmap = mImgView.saveBitmap();
        // A missing save path or nothing to render ends as a cancel rather than a partial result.
        if (path == null || bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // If the folders cannot be made, opening the file throws FileNotFoundException and the
        // catch answers RESULT_CANCELED.
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // RESULT_OK is set once compress returns without an exception.
            setResult(RESULT_OK);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        // finish runs on both the success and the failure path.
        finish();
    }
}
