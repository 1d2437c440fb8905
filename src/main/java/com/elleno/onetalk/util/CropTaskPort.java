/*
 * Runs the avatar change for a CropActivity: pick an image from the gallery or camera, crop it
 * square, upload it, and report to the web task. validate checks the permission, and launch
 * registers the port with the activity and opens the source. The activity's results reach
 * response, which moves from source to crop to upload. The crop result pushes onResp onto
 * TaskDispatcher, and onResp posts a JSON array [code, url] to the task. step holds the stage
 * shared by these calls: RUNNING, CROPPING or SENDING.
 */
package com.elleno.onetalk.util;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseSim;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.CropActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.AccountUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.net.URLConnection;

public class CropTaskPort {
    public static final int REQUEST_GALLERY = 241;
    public static final int REQUEST_CAMERA = 242;
    public static final int REQUEST_CROP = 243;

    /**
     * Result codes sent to the task as the first element of the posted JSON array.
     */
    public static final int CODE_ERROR = -1;
    public static final int CODE_CROP_OK = 0;
    public static final int CODE_CROP_CANCEL = 1;
    public static final int CODE_CROP_ERROR = 2;

    /**
     * Values of step, which starts at 0 before launch.
     */
    public static final int STEP_RUNNING = 1;
    public static final int STEP_CROPPING = 2;
    public static final int STEP_SENDING = 3;

    private WebCoreView core;
    private AjwxTask task;
    private int type, step;
    private String src, dst;
    /**
     * When the hosting activity is not a CropActivity, core stays null and validate returns false,
     * so launch must not be called.
     */
    public CropTaskPort(WebCoreView core, JsonModal data, AjwxTask task) {
        if(core.main instanceof CropActivity) {
            this.core = core;
            this.task = task;
            // type 0 uses the gallery; any other value uses the camera.
            this.type = data.getInt("type");
        }
    }
    public boolean validate() {
        if(core != null) {
            if (type == 0) {
                // The true argument is passed on to GrantPermission; if the check fails, validate
                // returns false.
                if (GrantPermission.checkStorage(core.main, true)) {
                    return true;
                }
            } else {
                if (GrantPermission.checkCamera(core.main, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void launch() {
        src = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_camera_take));
        dst = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_camera_crop));
        // Files left from an earlier run are deleted, so later isFile checks see only this run's
        // output.
        DataUtil.deleteFile(new File(src), false);
        DataUtil.deleteFile(new File(dst), false);
        step = STEP_RUNNING;
        ((CropActivity) core.main).setCropTaskPort(this);
        TaskDispatcher.post(new Runnable() {
            public void run() {
                try {
                    if (type == 0) {
                        AppUtil.openGallery(core.main, REQUEST_GALLERY);
                    } else {
                        AppUtil.openCamera(core.main, REQUEST_CAMERA, src);
                    }
                } catch (Exception ex) {
                    ((CropActivity) core.main).setCropTaskPort(null);
                    // If the gallery or camera cannot be opened, the port is unregistered and the
                    // task gets "[2]".
                    task.post("[" + CODE_CROP_ERROR + "]");
                }
            }
        });
    }
    /**
     * The first call after a crop has started returns false and sets step back to RUNNING, so
     * later calls return true. Step 0 or SENDING returns false.
     */
    public boolean isRunning() {
        if(step == STEP_CROPPING) {
            step = STEP_RUNNING;
            return false;
        }
        return step == STEP_RUNNING;
    }

    public void response(int requestCode, int resultCode, Intent data) {
        Uri uri; String path;
        switch (requestCode) {
            case REQUEST_GALLERY: {
                if(resultCode == CoreActivity.RESULT_OK) {
                    uri = data.getData();
                    path = AppUtil.getMediaPath(core.main, uri);
                    // The gallery image is copied to src, so the crop works on the same file as
                    // the camera path.
                    if(path != null && DataUtil.copyFile(path, src)) {
                        BitmapFactory.Options info = AppUtil.decodeBitmapOptionsFromFile(src);
                        // The crop output side is the shorter image side, capped at CROP_SIZE: a
                        // 1080x1920 photo gives 640, and a 300x500 photo gives 300.
                        int size = Math.min(Math.min(info.outWidth, info.outHeight), CROP_SIZE);
                        core.log.d("gallery: " + info.outWidth + "*" + info.outHeight + ", " + info.outMimeType);
                        step = STEP_CROPPING;
                        try {
                            AppUtil.openCrop(core.main, REQUEST_CROP, 1, 1, size, src, dst);
                        } catch (Exception ex) {
                            core.log.d("crop error", ex);
                            // If the crop screen cannot be opened, src is copied to dst and the
                            // crop result is handled directly, so the uncropped image goes on to
                            // upload.
                            response(REQUEST_CROP, DataUtil.copyFile(src, dst) ? CoreActivity.RESULT_OK : CoreActivity.RESULT_CANCELED, data);
                        }
                    }
                }
                break;
            }
            case REQUEST_CAMERA: {
                // The camera writes to src, so a missing file there means nothing to crop.
                if(resultCode == CoreActivity.RESULT_OK && new File(src).isFile()) {
                    BitmapFactory.Options info = AppUtil.decodeBitmapOptionsFromFile(src);
                    int size = Math.min(Math.min(info.outWidth, info.outHeight), CROP_SIZE);
                    core.log.d("camera: " + info.outWidth + "*" + info.outHeight + ", " + info.outMimeType);
                    step = STEP_CROPPING;
                    try {
                        AppUtil.openCrop(core.main, REQUEST_CROP, 1, 1, size, src, dst);
                    } catch (Exception ex) {
                        core.log.d("crop error", ex);
                        response(REQUEST_CROP, DataUtil.copyFile(src, dst) ? CoreActivity.RESULT_OK : CoreActivity.RESULT_CANCELED, data);
                    }
                }
                break;
            }
            case REQUEST_CROP: {
                if(resultCode == CoreActivity.RESULT_OK) {
                    if(AppUtil.externalPath != null && AppUtil.uriOfPublic != null) {
                        // When the public-storage paths are set, the crop output is moved with
                        // ExternalFileHelper before dst is checked.
                        ExternalFileHelper.moveUri(core.main, dst);
                    }
                    if(new File(dst).isFile()) {
                        step = STEP_SENDING;
                        ((CropActivity) core.main).setCropTaskPort(null);
                        // The upload does network work, so it runs as a queued runnable, and the
                        // port is unregistered first.
                        TaskDispatcher.push(new Runnable() {
                            public void run() { onResp(); }
                        });
                    }
                }
                break;
            }
        }
    }
    /**
     * Sends "[1]" to the task.
     */
    public void cancel() {
        task.post("[" + CODE_CROP_CANCEL + "]");
        return;
    }

    public void onResp() {
        BitmapFactory.Options info = AppUtil.decodeBitmapOptionsFromFile(dst);
        core.log.d("crop: " + info.outWidth + "*" + info.outHeight + ", " + info.outMimeType);
        core.corePort.toast("头像上传中...", Toast.LENGTH_LONG, 0, 0, 0);
        NetBaseSim net = core.main.getMainHttp();
        // The cropped file is posted as the request body, with a content type guessed from its
        // file name.
        NetReqBody body = new NetReqBody("POST", new File(dst), URLConnection.guessContentTypeFromName(dst));
        JsonModal resp = net.reqModal("user.avatar", null, body);
        String url = null; int code = CODE_CROP_ERROR;
        if(resp != null) { //change avatar success
            core.log.d("avatar upload success");
            core.corePort.toast("头像更新中...", Toast.LENGTH_LONG, 0, 0, 0);
            CoreInfo info2 = core.main.getSetting();
            JsonModal user = info2.getUserInfo();
            // checkAvatar runs in mode 2, and the upload counts as successful only when element 1
            // of its result, the small avatar URL, is not null.
            String[] tinyUrl = AccountUtil.checkAvatar(core.main, info2.getUid(), user, 2);
            if (tinyUrl[1] != null) {
                long time = resp.getLong("avatarModified");
                code = CODE_CROP_OK;
                user.put("avatarType", 1);
                user.put("avatarModified", time);
                // The new modified time is saved in the user's preferences as well as in the
                // in-memory user info.
                core.main.getUserEdit(info2.getUid()).putLong("avatar_modified", time).commit();
                url = tinyUrl[1];
            }
        }
        // url is embedded as a quoted string, so a failed upload posts [2,"null"] and a success
        // posts [0,"<url>"].
        task.post("[" + code + ",\"" + url + "\"]");
    }

    /**
     * Upper bound in pixels for the cropped avatar side.
     */
    public static final int CROP_SIZE = 640;
}
