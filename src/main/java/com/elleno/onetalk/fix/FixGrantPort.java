/*
 * Asks for a set of Android runtime permissions and then runs or notifies whatever was attached to
 * it. On API 23 and above, check returns false when any permission is missing and posts this
 * object to run later. run first shows a rationale once on vendor-strict devices, otherwise
 * registers itself with the activity and makes the system request. onRequestPermissionsResult then
 * notifies an attached FixCoreView, and runs an attached task only if every permission was
 * granted. delay and to are chained builder calls, and the static factories supply common
 * permission sets.
 */
package com.elleno.onetalk.fix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.GrantPort;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

public class FixGrantPort implements Runnable, GrantPort {
    public  FixGrantPort(String[] permissions){
        this.permissions = permissions;
    }
    private String[] permissions;


    public boolean check(CoreActivity main){
        boolean ok = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any count other than permissions.length counts as not fully granted.
            if(GrantPermission.isGranted(main, permissions) != permissions.length) {
                this.main = main;
                ok = false;
                // The request is deferred to the dispatcher, so a false return means the caller
                // should wait for the result callback instead of proceeding.
                TaskDispatcher.post(this);
            }
        }
        return ok;
    }
    private CoreActivity main;

    public void run() {
        // The asked flag limits the rationale to one showing per instance, so a second run goes
        // straight to the system request.
        if(GrantPermission.isVendorStrict() && !asked){
            this.asked = true;
            GrantPermission.showRationale(main, permissions, this);
        } else {
            // Stored under "grant_port" in the activity's shared state before requesting, and the
            // request code is always 0.
            main.setShared("grant_port", this);
            ActivityCompat.requestPermissions(main, this.permissions, 0);
        }
    }
    private boolean asked;

    public void onRequestPermissionsResult(int requestCode, String[] refData, int[] result){
        // A single denied entry marks the whole request as failed, as does an empty (interrupted) one.
        if(result.length == 0) this.result = false;
        for(int idx=0; idx<result.length; idx++){
            if(result[idx] != PackageManager.PERMISSION_GRANTED){
                this.result = false;
                break;
            }
        }
        // The view is notified whether or not the permissions were granted, and the reference is
        // cleared so a repeat callback does not notify it twice.
        if(this.core != null){
            this.core.onShowed();
            this.core = null;
        }
        // The task is dropped even when the request failed, so a denial discards it for good.
        if(this.task != null){
            if(this.result){
                if(this.delay > 0){
                    TaskDispatcher.post(this.task, this.delay);
                } else {
                    this.task.run();
                }
            }
            this.task = null;
        }
    }

    public FixGrantPort delay(long msec){
        this.delay = msec;
        return this;
    }
    private long delay;

    private boolean result = true;

    /**
     * FixCoreView is tested first, so a view that also implements Runnable is treated as a view,
     * and senders of any other type are ignored.
     */
    public FixGrantPort to(Object sender){
        if(sender instanceof FixCoreView){
            this.core = (FixCoreView) sender;
            this.core.setGrant(this);
        } else if(sender instanceof Runnable){
            this.task = (Runnable) sender;
        }
        return this;
    }
    private FixCoreView core;
    private Runnable task;

    /**
     * Wraps a reflective call as the task, replacing any task attached earlier.
     */
    public FixGrantPort to(Object receiver, String name, Class<?>[] types, Object[] values){
        this.task = new TaskReflex(receiver, name, types, values);
        return this;
    }

    public static FixGrantPort forCamera(boolean hasAudio){
        String[] expect;
        if(hasAudio){
            expect = new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        } else {
            expect = new String[] { Manifest.permission.CAMERA };
        }
        return new FixGrantPort(expect);
    }
    public static FixGrantPort forAudio(){
        return new FixGrantPort(new String[] { Manifest.permission.RECORD_AUDIO });
    }
    public static FixGrantPort forStorage(){
        return new FixGrantPort(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        });
    }
    public static FixGrantPort forLocation(){
        return new FixGrantPort(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }
}
