/*
 * Runs Android runtime-permission checks for app features and for web page media requests,
 * optionally blocking a worker thread until the user answers. check builds a GrantPermission with
 * a one-shot CountDownLatch and posts it to TaskDispatcher. run shows a rationale dialog once,
 * then registers itself as the activity's "grant_port" and asks the system.
 * onRequestPermissionsResult folds the answers into result using the matched bitmask and posts
 * onCountDown, which releases the latch so check can return result. Refusing the rationale dialog
 * feeds an all-denied answer through the same path.
 */
package com.elleno.onetalk.util;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.task.GrantSomeTask;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.GrantPort;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.util.TaskSafeUi;
import com.elleno.view.EasyPermissionRequest;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GrantPermission implements Runnable
        , GrantPort
{
    /**
     * Shared-value key: when its value equals the current thread's name, check lets a
     * fine-location request on MainActivity go ahead despite the gate there.
     */
    public static final String KEY_EXCEPT = "strict_except";
    private CoreActivity main;
    private String[] permissions;
    /**
     * Bitmask over the permissions array: bit i set means permissions[i] must be granted for
     * result to stay true; 0 accepts any answer.
     */
    private int matched;
    /**
     * Count of one; released only by onCountDown, which check waits for.
     */
    private CountDownLatch latch;
    public GrantPermission(CoreActivity main, String[] permissions, int matched
            , CountDownLatch latch)
    {
        this.main = main;
        this.permissions = permissions;
        this.matched = matched;
        this.latch = latch;
    }
    /**
     * Set before the rationale dialog, so when its accept button reposts this object, run skips
     * the dialog and makes the real request.
     */
    private boolean asked;
    @Override
    public void run()
    {
        if (isVendorStrict() && !asked) {
            asked = true;
            showRationale(main, permissions, this);
            return;
        }

        // Marks that the system was really asked, which later allows the go-to-settings dialog;
        // the refuse button of the rationale never sets it.
        hasRequested = true;
        // Registers this object under the same "grant_port" key the direct grant method uses for
        // its port.
        main.setShared("grant_port", this);
        ActivityCompat.requestPermissions(main, permissions, 0);
    }
    /**
     * Starts true and is only ever cleared, so one missing required permission makes the whole
     * check fail.
     */
    private boolean result = true;
    private boolean hasRequested;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] status)
    {
        // The labeled block runs only for a nonzero mask; break out skips the rest and goes
        // straight to the count-down.
        if (matched != 0) out:
        {
        // An empty status array, as when the request is interrupted, counts as refusal.
        if (status.length == 0) result = false;
        for (int i = 0; i < status.length; i++) {
            // Example: matched 1 with status {GRANTED, DENIED} skips index 1 and result stays
            // true; matched 3 makes it false.
            if ((matched >>> i & 0x1) == 0) continue;
            if (status[i] == PackageManager.PERMISSION_GRANTED) continue;
            result = false;
            // Answers that came from the rationale's refuse button stop here without the settings
            // dialog.
            if (!hasRequested) break out;
            // Cleared so the settings dialog appears at most once per system request.
            hasRequested = false;
            // Shows the settings dialog once, at the first permission for which the system no
            // longer offers a rationale; after a denial this means the user chose not to be asked
            // again. Its buttons open the app settings or just close.
            for (String pm : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(main, pm)) continue;
                AssistUtil.buildDialog(main).setMessage("您拒绝了部分权限，请前往系统设置中开启权限。")
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AssistUtil.showAppSettings(main);
                            }
                        }).setNegativeButton("关闭", null).show();
                break;
            }
            break out;
        }
        }
        // Every path ends here; TaskReflex is given the method as a name string, so onCountDown
        // must keep that name.
        TaskDispatcher.post(new TaskReflex(this, "onCountDown"));
    }
    public void onCountDown() {
        latch.countDown();
    }

    public static boolean _isVendorStrict() {
        return AppUtil.getBrandCode() == 2;
    }
    /**
     * Picks the title and text from the first permission only; a camera request with more entries
     * gets the camera-and-recording text. ret must be both a GrantPort and a Runnable: refusing
     * passes an all-denied status array with request code 0 to its onRequestPermissionsResult,
     * while accepting posts it again through TaskDispatcher. Returns false without a dialog when
     * the first permission is not listed here.
     */
    public static boolean showRationale(final CoreActivity main
            , final String[] permissions, final Object ret)
    {
        String title;
        String content;
        if (permissions[0].equals(Manifest.permission.CAMERA))
        {
            if (permissions.length == 1) {
                title = "相机";
                content = "拍照功能需要相机权限";
            }
            else {
                title = "相机和录音";
                content = "拍照和录制视频功能需要相机和录音权限";
            }
        }
        else if (permissions[0].equals(Manifest.permission.RECORD_AUDIO))
        {
            title = "录音";
            content = "录制音频功能需要录音权限";
        }
        else if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            title = "手机存储";
            content = "选择照片、媒体内容和文件功能需要手机存储权限";
        }
        else if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            title = "定位";
            content = "获取位置信息功能需要定位权限";
        }
        else if (permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
        {
            title = "后台定位";
            content = "巡查任务在后台持续获取位置信息功能需要后台定位权限";
        }
        else if (permissions[0].equals(Manifest.permission.READ_CONTACTS))
        {
            title = "读取联系人";
            content = "邀请朋友功能需要读取联系人权限";
        }
        else if (permissions[0].equals(Manifest.permission.READ_PHONE_STATE))
        {
            title = "读取手机信息";
            content = "获取网络类型功能需要读取手机信息权限";
        }
        else if (permissions[0].equals(Manifest.permission.READ_CALL_LOG))
        {
            title = "通话记录";
            content = "来去电浮窗功能需要通话记录权限，用于获取当前来电号码并展示联系人名片";
        }
        else if (permissions[0].equals(Manifest.permission.PROCESS_OUTGOING_CALLS))
        {
            title = "去电信息";
            content = "来去电浮窗功能需要去电信息权限，用于获取当前拨出号码并展示联系人名片";
        }
        else {
            return false;
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    int[] status = new int[permissions.length];
                    Arrays.fill(status, PackageManager.PERMISSION_DENIED);
                    GrantPort port = (GrantPort)ret;
                    port.onRequestPermissionsResult(0, permissions, status);
                }
                else {
                    TaskDispatcher.post((Runnable)ret);
                }
            }
        };
        // The dialog is shown only while the activity is alive and cannot be cancelled, so the
        // user must pick one of the two buttons; true is returned either way.
        if (!main.isFinishing() && !main.isDestroyed()) {
            AssistUtil.buildDialog(main).setTitle(title).setMessage(content).setCancelable(false)
                    .setNegativeButton("拒绝", onClick).setPositiveButton("授权", onClick).show();
        }
        return true;
    }

    /**
     * Returns the number of leading granted permissions, which is the index of the first missing
     * one and equals the length only when all are granted. Example: {CAMERA granted, RECORD_AUDIO
     * denied} gives 1.
     */
    public static int isGranted(CoreActivity main, String[] permissions) {
        int i = 0;
        for (; i < permissions.length; i ++) {
            if (ContextCompat.checkSelfPermission(main, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) break;
        }
        return i;
    }

    /**
     * Returns true at once below Android M, where permissions are granted at install, or when all
     * are already held.
     */
    private static boolean check(CoreActivity main, String[] permissions
            , int matched, boolean isMain)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isGranted(main, permissions) == permissions.length) return true;

            // On MainActivity, when the vendor-strict test or GrantSomeTask.isSafe calls for it, a
            // request led by fine location is refused without asking unless the shared KEY_EXCEPT
            // value names the current thread.
            if ((main instanceof MainActivity) && (isVendorStrict() || !GrantSomeTask.isSafe(main))
                    && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
            {
                Object val = main.getShared(KEY_EXCEPT, false);
                String th = Thread.currentThread().getName();
                if (val == null || !val.equals(th)) return false;
            }

            // Each call gets its own latch and GrantPermission, so concurrent checks do not share
            // a result.
            CountDownLatch latch = new CountDownLatch(1);
            GrantPermission grant = new GrantPermission(main, permissions, matched, latch);
            TaskDispatcher.post(grant);
            // With isMain false, the request is only posted and false is returned at once. With
            // true, the calling thread blocks until onCountDown, and a timeout or interrupt also
            // yields false.
            if (isMain) {
                try { // 5分钟超时认为授权失败
                    if (latch.await(5, TimeUnit.MINUTES)) return grant.result;
                }
                catch (Exception ignored) {}
            }
            return false;
        }
        return true;
    }
    // ---------------------------------------------相机和录音
    public static boolean checkMedia(CoreActivity main, boolean isMain) {
        String[] mediaPerm = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Mask 3 requires both the camera and the recording permission.
        return check(main, mediaPerm, 3, isMain);
    }
    // ---------------------------------------------相机
    public static boolean isGrantedCamera(CoreActivity main)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return isGranted(main, new String[] {Manifest.permission.CAMERA}) == 1;
    }
    public static boolean checkCamera(CoreActivity main, boolean isMain) {
        String[] cameraPerm = new String[] {Manifest.permission.CAMERA};
        // Only bit 0 of mask 3 matters for a single permission, since the status array has one
        // entry.
        return check(main, cameraPerm, 3, isMain);
    }
    // ---------------------------------------------录音
    public static boolean isGrantedAudio(CoreActivity main)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return isGranted(main, new String[] {Manifest.permission.RECORD_AUDIO}) == 1;
    }
    public static boolean checkAudio(CoreActivity main, boolean isMain) {
        String[] audioPerm = new String[] {Manifest.permission.RECORD_AUDIO};
        return check(main, audioPerm, 1, isMain);
    }
    // ---------------------------------------------存储
    public static boolean isGrantedStorage(CoreActivity main)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        String[] storagePerm = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return isGranted(main, storagePerm) == 2;
    }
    public static boolean checkStorage(CoreActivity main, boolean isMain) {
        String[] storagePerm = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Mask 3 means both read and write storage must be granted.
        return check(main, storagePerm, 3, isMain);
    }
    // ---------------------------------------------定位
    public static boolean checkLocation(CoreActivity main, boolean isMain) {
        String[] locationPerm = new String[] {Manifest.permission.ACCESS_FINE_LOCATION
                , Manifest.permission.ACCESS_COARSE_LOCATION};
        // Mask 3 means both fine and coarse location must be granted; putting fine location first
        // also brings in the MainActivity gate in check.
        return check(main, locationPerm, 3, isMain);
    }
    public static boolean checkBgLoc(CoreActivity main, boolean isMain)
    {
        // ACCESS_BACKGROUND_LOCATION exists from Android Q; earlier versions report success
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] bgLocationPerm = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            return check(main, bgLocationPerm, 1, isMain);
        }
        return true;
    }
    // ---------------------------------------------联系人
    public static boolean checkContacts(CoreActivity main) {
        String[] contactsPerm = new String[] {Manifest.permission.READ_CONTACTS};
        // These single-permission checks pass true for isMain, so they always block their caller.
        return check(main, contactsPerm, 1, true);
    }
    // ---------------------------------------------去电
    public static boolean isGrantedOutgoing(CoreActivity main)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        String[] perm = new String[] {Manifest.permission.PROCESS_OUTGOING_CALLS};
        return isGranted(main, perm) == 1;
    }
    public static boolean checkOutgoing(CoreActivity main) {
        String[] outgoingPerm = new String[] {Manifest.permission.PROCESS_OUTGOING_CALLS};
        return check(main, outgoingPerm, 1, true);
    }
    // ---------------------------------------------来电
    public static boolean isGrantedIncoming(CoreActivity main)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        String[] perm = new String[] {Manifest.permission.READ_CALL_LOG};
        return isGranted(main, perm) == 1;
    }
    public static boolean checkIncoming(CoreActivity main) {
        String[] incomingPerm = new String[] {Manifest.permission.READ_CALL_LOG};
        return check(main, incomingPerm, 1, true);
    }
    // ---------------------------------------------电话状态
    public static boolean checkPhoneState(CoreActivity main)
    {
        String[] phoneStatePerm = new String[] {Manifest.permission.READ_PHONE_STATE};
        return check(main, phoneStatePerm, 1, true);
    }

    // ---------------------------------------------网页媒体权限
    public static void grant(final CoreActivity main, final EasyPermissionRequest request) {
        // Handles a WebView media request. It is denied outright when it is empty or asks for
        // anything besides video or audio capture. Otherwise a background task runs the matching
        // blocking check, and the request is granted on the foreground only if the permissions are
        // held and the activity is still alive.
        String[] resources = request.getResources();
        boolean video_capture = false;
        boolean audio_capture = false;

        if (resources == null || resources.length == 0) {
            request.deny();
            return;
        }
        for (String res : resources) {
            if ("android.webkit.resource.VIDEO_CAPTURE".equals(res)) {
                video_capture = true;
            }
            else if ("android.webkit.resource.AUDIO_CAPTURE".equals(res)) {
                audio_capture = true;
            }
            else {
                request.deny();
                return;
            }
        }
        final boolean authorize_camera = video_capture;
        final boolean authorize_audio = audio_capture;

        TaskDispatcher.push(new TaskSafeUi()
        {
            private boolean allowed;
            @Override
            public boolean onBackground()
            {
                if (authorize_camera && authorize_audio) {
                    allowed = checkMedia(main, true);
                }
                else if (authorize_camera) {
                    allowed = checkCamera(main, true);
                }
                else {
                    // Only audio can be left here, because resources were non-empty and every
                    // entry set one of the two flags.
                    allowed = checkAudio(main, true);
                }
                // Re-reads the live permission state so the page gets access only to what is
                // actually held.
                allowed = allowed && (!authorize_camera || isGrantedCamera(main))
                        && (!authorize_audio || isGrantedAudio(main));
                return true;
            }
            @Override
            public boolean onForeground() {
                if (allowed && !main.isFinishing() && !main.isDestroyed()) {
                    request.grant();
                }
                else {
                    request.deny();
                }
                return false;
            }
        });
    }
    // ---------------------------------------------直接申请
    public static boolean grant(CoreActivity main, String[] permissions
            , int requestCode, String tips, GrantPort port)
    {
        try {
            // Returns true only when everything is already granted; the toast and request paths
            // return false, and any answer reaches port later.
            int iNoGranted = isGranted(main, permissions);
            if (iNoGranted == permissions.length) return true;

            // With tips set, a missing permission the system would explain gets the toast (when
            // tips is non-empty) and an immediate callback with the request code and null arrays
            // instead of a request, so port implementations must accept null permissions and
            // status.
            if (tips != null) {
                // iNoGranted is the index of the first missing permission, as returned by
                // isGranted.
                String strPermission = permissions[iNoGranted];
                if (ActivityCompat.shouldShowRequestPermissionRationale(main, strPermission))
                { // 未禁止申请
                    if (tips.length() > 0) CommonUtil.toast(tips);
                    if (port != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        port.onRequestPermissionsResult(requestCode, null, null);
                    }
                    return false;
                }
            }

            if (port != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Stored under the same "grant_port" key run uses.
                main.setShared("grant_port", port);
            }
            ActivityCompat.requestPermissions(main, permissions, requestCode);
        }
        catch (Exception e) {
            // Any failure is logged and reported as not granted.
            main.log.d("grant permission error", e);
        }
        return false;
    }

    public static boolean isVendorStrict() {
        return true;
    }
}
