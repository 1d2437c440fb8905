/*
 * Runs an H.264 encode and decode self-test on blank frames through the WebRTC H264Test base and
 * reports the outcome. Instances with slaves forward every encoded image to each slave's decoder,
 * so one encoder can feed several decoders. run starts the test and waits on the object's monitor
 * until onResult has stored the digest, then calls release and posts a JSON summary to a shared
 * Callbacks. For id 0, run also records the abilities in preferences and reports the module list
 * to the server when it changed.
 */
package com.elleno.onetalk.util;

import android.os.SystemClock;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.webrtc.EncodedImage;
import org.webrtc.H264Test;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

public class H264Checker extends H264Test implements Runnable
{
    private CoreActivity main;
    private Callbacks callbacks;
    private int id;
    private int width;
    private int height;
    private int seconds;
    private H264Checker[] slaves;
    public H264Checker(CoreActivity main) {
        // Defaults are 240 by 320, two seconds, id 0, no callbacks and no slaves.
        this(main, null, 0, 240, 320, 2, null);
    }
    public H264Checker(CoreActivity main, Callbacks callbacks, int id, int width, int height
            , int seconds, H264Checker[] slaves)
    {
        this.main = main;
        this.callbacks = callbacks;
        this.id = id;
        this.width = width;
        this.height = height;
        this.seconds = seconds;
        this.slaves = slaves;
        tag = "h264-" + id;
    }
    public static void setAbility(CoreActivity main, boolean enc, boolean dec, String rtc) {
        boolean ability = enc && dec;
        main.getMainEdit().putBoolean("h264_ability", ability).putString("rtc_modules", rtc).commit();
    }
    public static boolean hasAbility(CoreActivity main) {
        return main.getMainPref().contains("h264_ability");
    }
    /**
     * True only when a saved ability exists, matches enc && dec, and the saved module string
     * equals rtc; a missing saved string never matches.
     */
    public static boolean hasUpdated(CoreActivity main, boolean enc, boolean dec, String rtc) {
        if (!hasAbility(main)) return false;
        boolean ability = enc && dec;
        if (main.getMainPref().getBoolean("h264_ability", true) != ability) return false;
        return rtc.equals(main.getMainPref().getString("rtc_modules", null));
    }
    public static void setChecked(CoreActivity main, boolean enc, boolean dec) {
        // Stored as 1 for working and 2 for not; 0, the read default, means never checked.
        // Preferences are written only when a value changes.
        int iEnc = enc ? 1 : 2;
        int iDec = dec ? 1 : 2;
        int iSaveEnc = main.getMainPref().getInt("h264_enc_abi", 0);
        int iSaveDec = main.getMainPref().getInt("h264_dec_abi", 0);
        if (iSaveEnc == iEnc && iSaveDec == iDec) return;
        main.getMainEdit().putInt("h264_enc_abi", iEnc).putInt("h264_dec_abi", iDec).commit();
    }

    private String tag;
    private boolean encAbi;
    private boolean decAbi;
    private String digest;
    @Override
    public void run()
    {
        log("test start");
        // The third argument is seconds, clamped to at least 1, times 20: 0 or 1 gives 20, and the
        // default 2 gives 40.
        start(width, height, Math.max(1, seconds) * 20);
        // Until onResult has reported (its notify may come before this wait).
        synchronized (this) {
            // Testing digest under the lock also covers spurious wakeups.
            try { while (this.digest == null) wait(); }
            catch (Exception e) {
                log("wait error", e);
            }
        }
        release();
        log("test close");
        // Nothing is reported once the activity is finishing.
        if (this.main.isFinishing()) return;

        if (this.callbacks != null) {
            JsonModal ret = new JsonModal(false);
            ret.put("id", this.id);
            ret.put("digest", this.digest);
            ret.put("h264EncoderTest", this.encAbi ? 1 : 2);
            ret.put("h264DecoderTest", this.decAbi ? 1 : 2);
            this.callbacks.post(ret);
        }
        if (this.id == 0) { // 只有第一个才可以收集结果
            setChecked(this.main, this.encAbi, this.decAbi);
            String rtcModules = RtcUtil.getAllModules(this.encAbi && this.decAbi);
            // The server call and the save are skipped when preferences already hold this ability
            // and module list.
            if (hasUpdated(this.main, this.encAbi, this.decAbi, rtcModules)) return;

            CoreInfo info = main.getSetting();
            JsonModal req = new JsonModal(false);
            req.put("rtcModules", rtcModules);
            NetReqBody body = new NetReqBody("PUT", req);
            int iRet = main.getMainHttp().reqCode("dev.update", new Object[]{info.getAid()}, body, NetClient.AUXI_TEXT);
            // The ability is saved only when the request returns 0, so a failed update is retried
            // on the next run.
            if (iRet == 0) setAbility(main, this.encAbi, this.decAbi, rtcModules);
            log("rtcModules update [" + iRet + "]: " + rtcModules, Logger.LEVEL_WARN);
        }
    }
    @Override
    public VideoFrame getFrame(int width, int height)
    {
        JavaI420Buffer b = JavaI420Buffer.allocate(width, height);
        // The timestamp is in nanoseconds from elapsed real time: 1500 ms becomes 1,500,000,000
        // ns.
        long ns = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        return new VideoFrame(b, 0, ns);
    }
    @Override
    public void onOutput(EncodedImage image) {
        // Only instances with slaves hand on their encoded output.
        if (this.slaves == null) return;
        deliverEncodedImage(image, 5);
    }
    @Override
    public void onDeliver(EncodedImage image) {
        if (this.slaves == null) return;

        for (H264Checker tcs : this.slaves) {
            tcs.decodeEncodedImage(image);
        }
    }
    @Override
    public void onResult(int encCount, int encOK, long encMs, int decCount, int decOK, long decMs)
    {
        this.encAbi = encOK > 0;
        this.decAbi = decOK > 0;
        // Example with isNoEncode false: id 0, 40 encoded with 38 OK in 760 ms, and 38 decoded
        // with 38 OK in 380 ms gives "0: encode/40/38/20, decode/38/38/10/100%". Averages and the
        // percentage fall to 0 when nothing succeeded.
        this.digest = (this.id) + (this.isNoEncode() ? ": deliver" : ": encode/" + encCount) + "/" + encOK + "/" + (encOK > 0 ? (encMs / encOK) : 0)
            + ", decode/" + decCount + "/" + decOK + "/" + (decOK > 0 ? (decMs / decOK) : 0) + "/" + (decOK > 0 ? (int) (decOK * 100f / decCount) : 0) + "%";
        // Notify is done under the lock so the waiting run sees the digest.
        synchronized (this) {
            this.notify();
        }
    }
    @Override
    public void log(String msg) {
        Logger.t(this.tag, msg, Logger.LEVEL_INFO);
    }
    @Override
    public void log(String msg, Throwable e) {
        Logger.t(this.tag, msg, e);
    }

    public static class Callbacks {
        private AjwxTask task;
        private int calls;
        private int count;
        private ArrayList<Object> list;
        public Callbacks(AjwxTask task, int count)
        {
            this.task = task;
            this.count = count;
            this.list = new ArrayList<>();
        }
        /**
         * With count 3, the first two posts only collect; the third posts all three results to
         * task as one JSON list.
         */
        public synchronized void post(Object res) {
            calls ++;
            list.add(res);
            if (calls < count) return;
            JsonModal ret = new JsonModal(list);
            task.post(ret);
        }
    }
}
