/*
 * Captures an image for a waiting script task and returns it either as encoded bytes or through
 * the image editor. start either reuses a saved capture or runs a CameraCombiner, whose
 * onImageAvailable callback writes the frame to one fixed work file and passes it to editImage.
 * Without editing, the task receives the encoded bytes at once and the front gets a "camera"
 * message. With editing, the result comes back later through post.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;

import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.gallery.ImageEditor;
import com.elleno.util.AjwxTask;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CaptureTask implements CameraCombiner.Callback {
    private TaskActivity main;
    private AjwxTask task;

    private int delay;
    private boolean edit;
    private boolean reuse;

    public CaptureTask(TaskActivity main, JsonModal data, AjwxTask task){
        this.main = main; this.task = task;
        // Missing keys fall back to a 3000 delay, no editing and no reuse.
        this.delay = data.optInt("delay", 3000);
        this.edit = data.optBoolean("edit", false);
        this.reuse = data.optBoolean("reuse", false);
    }

    private String encode(String file){
        byte[] buff = DataUtil.readFrom(file);
        if(buff == null) return null;
        // Java bytes are signed, which matches Int8Array: bytes {1, -2} give {"data":new
        // Int8Array([1, -2]),"mime":'image/png'}, with jpeg named only when edit is set. An
        // unreadable file gives null.
        return "{\"data\":new Int8Array(" + Arrays.toString(buff) +
                "),\"mime\":'image/"+(edit ? "jpeg":"png")+"'}";
    }
    private String getImage(){ return AssistUtil.getWorkPath(main, "capture.png");}
    private void editImage(String src){
        if(edit){
            ImageEditor.launch(main, src);
        } else if(task != null){
            task.post(encode(src)); main.baseLayout.postToFront(null, "camera");
        }
    }
    //--------------------------------------------------------------------------------
    @Override
    public boolean onImageAvailable(ByteBuffer data, int width, int height) {
        Bitmap bitmap = CameraCombiner.createBitmap(data, width, height);
        try {
            String src = getImage();
            // PNG is lossless, so the quality value 100 has no effect. The same capture.png is
            // overwritten by every capture, and it is the file that reuse picks up.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(src));
            editImage(src);
        } catch (Exception e) {main.log.d("capture screen error", e);}
        return true;
    }
    @Override
    public void onResumed() {}

    public void start() {
        // With reuse on and a previous capture present, no camera is started at all.
        if (reuse) {
            File f = new File(getImage());
            if (f.exists()) {
                String src = f.getAbsolutePath(); editImage(src);
                return;
            }
        }
        CameraCombiner combine = new CameraCombiner(main, this, delay);
        combine.startCapture();
    }

    public void post(String src){
        // A null path forwards null to the task instead of an encoded image.
        if (src == null) { this.task.post(null);
        } else { this.task.post(encode(src)); }
    }
}
