/*
 * Installs a package file by running pm install -r in a child process and returns whatever the
 * command printed. Helpers read success, or a bracketed failure reason, from that text. install
 * builds the command and exec runs it through proc, which merges error output into standard
 * output. exec then collects the text and the exit code.
 */
package com.elleno.onetalk.util;

import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

public class AppInstaller {

  public static final String TAG = "AppInstaller";

  private String path;//安装包路径

  public AppInstaller(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  /**
   * The exit code from exec is discarded; callers judge the result from the returned text with
   * isSuccess and getFailure.
   */
  public String install() {
    StringBuilder sb = new StringBuilder();
    String[] cmdlet = new String[]{"pm", "install", "-r", path};
    exec(sb, cmdlet);
    return sb.toString();
  }

  public static boolean isSuccess(String out){
    // A plain substring test on the output.
    return out.contains("Success");
  }

  public static String getFailure(String out){
    // Takes the text between the first '[' and the last ']', or up to the end when there is no
    // ']'. Example: "Failure [X]" gives "X", and text without '[' gives "UNKNOWN".
    int index1 = out.indexOf('[');
    if (index1 != -1) {
      int index2 = out.lastIndexOf(']');
      if (index2 == -1) index2 = out.length();
      return out.substring(index1 + 1, index2);
    }
    return "UNKNOWN";
  }

  /**
   * Returns null instead of throwing when the process cannot be started; the error is logged.
   */
  public static Process proc(String[] cmdlet){
    Process process = null;
    try{
      ProcessBuilder processBuilder = new ProcessBuilder(cmdlet);
      processBuilder.redirectErrorStream(true);
      process = processBuilder.start();
    }catch (Exception e){
      Logger.t(TAG, "proc error", e);
    }
    return process;
  }

  public static int exec(StringBuilder result, String[] cmdlet){
    int success = -1;
    Process process = proc(cmdlet);
    if (process == null) return success;
    try{
      // Output is read to the end before waiting for exit. Returns the exit code, or -1 when the
      // process did not start or waiting failed.
      String out = DataUtil.readText(process.getInputStream());
      if (result != null && out != null) result.append(out);
      success = process.waitFor();
    }catch (Exception e){
      Logger.t(TAG, "exec error", e);
    }finally{
      // Runs even when reading or waiting fails, so a process that was started is ended on every
      // path.
      process.destroy();
    }
    return success;
  }

}
