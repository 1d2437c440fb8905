/*
 * Runs external commands with a fixed environment and an optional working directory, and collects
 * their output. proc starts the process. exec runs one command line directly, while shell starts
 * SHELL_CMD and feeds it the commands as lines of input. Both read stdout on the calling thread
 * and stderr on a helper thread, then destroy the process.
 */
package com.elleno.util;

import java.io.File;
import java.io.PrintWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Linux command line
 * eg: cat /proc/<pid>/status | grep Name|awk '{print $2}'
 */
public class ShellUtil {
    /**
     * Working directory for started processes; null keeps the current process's directory.
     */
    public static String RUNTIME_PWD;
    /**
     * Passed as the complete environment, so started commands see only this PATH and none of the
     * current process's variables.
     */
    public static String[] RUNTIME_ENV = {
            "PATH=/sbin:/bin:/system/bin:/system/xbin:/vendor/bin" };
    public static String SHELL_CMD = "sh";

    public static final Logger log = new Logger(ShellUtil.class);

    public static Process proc(String cmd) {
        Process process = null;
        try {
            // Runtime.exec(String, ...) splits cmd on whitespace and starts the first token
            // directly, so pipes, redirection and quoting need shell() instead.
            process = Runtime.getRuntime().exec(cmd, RUNTIME_ENV,
                    RUNTIME_PWD != null ? new File(RUNTIME_PWD) : null);
        } catch (Exception e) {
            log.d("proc error", e);
        }
        return process;
    }

    /**
     * command and result return
     */
    public static int exec(StringBuilder result, String cmds) {
        Process process = proc(cmds);
        if (process == null) return -1;
        int ret = -1;
        try {
            // Both streams are read while the process runs, so a full pipe cannot block it; the
            // result is stdout on exit code 0, stderr otherwise. Returns -1 if nothing started.
            FutureTask<String> err = new FutureTask<>(new Callable<String>() { public String call() {
                return DataUtil.readText(process.getErrorStream()); }});
            new Thread(err).start();
            String out = DataUtil.readText(process.getInputStream());
            ret = process.waitFor();
            if (result != null) {
                String txt;
                if (ret == 0)  txt = out;
                else txt = err.get();
                if (txt != null) result.append(txt);
            }
        } catch (Exception e) {
            log.d("exec error", e);
        } finally {
            process.destroy();
        }
        return ret;
    }

    /**
     * shell commands
     * [/bin/]sh
     */
    public static int shell(StringBuilder result, String... cmds) {
        Process process = proc(SHELL_CMD);
        // A process that could not start gives 0 here, while exec gives -1.
        if (process == null) return 0;
        int ret = 0;
        PrintWriter stdin = null;
        try {
            stdin = new PrintWriter(process.getOutputStream());
            for (String c : cmds) stdin.println(c);
            stdin.flush();
            // Closing stdin sends end of input, which lets the shell exit after the last line.
            // Setting it to null keeps the finally block from closing it a second time.
            stdin.close(); stdin = null; //内含close() --> 结束
            FutureTask<String> err = new FutureTask<>(new Callable<String>() { public String call() {
                return DataUtil.readText(process.getErrorStream()); }});
            new Thread(err).start();
            String out = DataUtil.readText(process.getInputStream());
            // If the wait is interrupted, ret keeps its starting value of 0 and the exception is
            // only logged.
            ret = process.waitFor();
            if (result != null) {
                String txt;
                if (ret == 0) txt = out;
                else txt = err.get();
                if (txt != null) result.append(txt);
            }
        } catch (Exception e) {
            log.d("shell error", e);
        } finally {
            if (stdin != null) stdin.close();
            process.destroy();
        }
        return ret;
    }

}
