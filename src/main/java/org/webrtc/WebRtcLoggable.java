/*
 * Receives WebRTC log messages and writes each one to the first sink that works: an appended file,
 * an application logger reached by reflection, or Android's Log. A tag containing '/' is taken as
 * the file path; otherwise the app flag asks for the reflective logger. A sink that fails once is
 * dropped for good, and later messages fall through to the next one. open installs one instance as
 * WebRTC's loggable at verbose level, unless a loggable is already present.
 */
package org.webrtc;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebRtcLoggable  implements Loggable {
    private String tag;
    /**
     * The tag is also used as the Android log tag, even when it is a file path.
     */
    public WebRtcLoggable(String tag,boolean app){
        this.tag = tag;
        if(tag.indexOf('/') != -1){
            getFileLogger();
        }else if(app){
            getAppLogger();
        }
    }

    private Method tMethod;
    private Throwable tLevel;
    private void getAppLogger() {
        try{
            Class<?> clazz = Class.forName("com.elleno.util.Logger");
            tMethod = clazz.getDeclaredMethod("t",String.class,Object.class,Throwable.class);
            Field fldLevel = clazz.getDeclaredField("LEVEL_INFO");
            // The static LEVEL_INFO value is kept and passed as the third argument of t for
            // messages that carry no exception.
            tLevel = (Throwable) fldLevel.get(null);
        }catch (Exception e){
            Log.e(tag,"get app logger error",e);
        }
    }
    private boolean writeAppLog(String message) {
        try{
            tMethod.invoke(null,tag,message,tLevel);
        }catch (Exception e){
            Log.e(tag,"write app log error",e);
            return false;
        }
        return true;
    }
    private boolean writeAppLog(String message,Throwable e) {
        try{
            tMethod.invoke(null,tag,message,e);
        }catch (Exception e2){
            Log.e(tag,"write app log error",e2);
            return false;
        }
        return true;
    }

    private FileOutputStream output;
    private void getFileLogger() {
        try{
            File f = new File(tag);
            File d = f.getParentFile();
            // If the directory is absent and cannot be made, output stays null and messages skip
            // the file.
            if(!d.exists() && !d.mkdirs())return;
            output = new FileOutputStream(f,true);
        }catch (Exception e){
            Log.e(tag,"get file logger error",e);
        }
    }
    private boolean writeFileLog(Logging.Severity level, String tag, String message) {
        try{
            if(level == Logging.Severity.LS_ERROR){
                output.write("E ".getBytes());
            }else if(level == Logging.Severity.LS_WARNING){
                output.write("W ".getBytes());
            }else if(level == Logging.Severity.LS_INFO){
                output.write("I ".getBytes());
            }else {
                output.write("D ".getBytes());
            }
            // Each line reads like I [14:05:09] [main] [PeerConnection] - text, followed by CR LF;
            // %tT formats the millisecond time as hours:minutes:seconds.
            output.write(String.format("[%tT] ",System.currentTimeMillis()).getBytes());
            output.write(("[" + Thread.currentThread().getName() + "] ").getBytes());
            output.write(("[" + tag + "] ").getBytes());
            output.write("- ".getBytes());
            output.write(message!=null?message.getBytes("utf-8"):"null".getBytes());
            output.write('\r');
            output.write('\n');
        }catch (Exception e){
            // Here tag is the parameter, so the error is logged under the WebRTC tag.
            Log.e(tag,"write file log error",e);
            return false;
        }
        return true;
    }

    /**
     * 写本地文件日志，否则转发到应用日志或Android日志
     */
    @Override
    public void onLogMessage(String message, Logging.Severity level, String tag) {
        if(output != null){
            if(writeFileLog(level,tag,message))return;
            output = null;
        }
        // Only the non-file sinks get the tag and severity folded into the message.
        message = "["+tag+" | "+level+"] - "+message;
        if(tMethod != null){
            if(writeAppLog(message))return;
            tMethod = null;
            tLevel = null;
        }
        Log.w(this.tag,message);
    }
    public void trace(String message){
        if(tMethod != null){
            if(writeAppLog(message))return;
            tMethod = null;
            tLevel = null;
        }
        Log.w(tag,message);
    }
    public void trace(String message,Throwable err){
        if(tMethod != null){
            if(writeAppLog(message,err))return;
            tMethod = null;
            tLevel = null;
        }
        Log.w(tag,message,err);
    }
    /**
     * 注入WebRtcLoggable；已注入过Loggable时只更新其tag
     */
    public static void open(String tag,boolean app){
        // Reads Logging's static loggable field. If one is set, only an instance of this class has
        // its tag changed, without reopening its file or app logger, and nothing is injected.
        try{
            Field fldLoggable = Logging.class.getDeclaredField("loggable");
            fldLoggable.setAccessible(true);
            Loggable loggable = (Loggable)fldLoggable.get(null);
            if(loggable != null){
                if(loggable instanceof WebRtcLoggable){
                    ((WebRtcLoggable)loggable).tag = tag;
                }
                return;
            }
        }catch (Exception e){
            // A reflection failure falls through to injecting a new instance.
            Log.e(tag,"inject loggable error",e);
        }
        WebRtcLoggable.injectLoggable(new WebRtcLoggable(tag,app));
    }
    public static void injectLoggable(Loggable loggable, Logging.Severity severity) {
        Logging.injectLoggable(loggable, severity);
    }
    public static void injectLoggable(Loggable loggable) {
        Logging.injectLoggable(loggable, Logging.Severity.LS_VERBOSE);
    }
    public static void deleteLoggable() {
        Logging.deleteInjectedLoggable();
    }
}
