/*
 * Static helpers that copy data between files, byte arrays, strings and streams, copy and delete
 * directory trees, read files or streams into bytes or UTF-8 text, and extract zip streams. None
 * of them throw: errors are logged through the shared logger and reported as false or null.
 * Helpers that write to a File create its missing parent directories first, and the String and
 * path overloads convert and delegate to the byte, File and stream versions.
 */
package com.elleno.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtil {
  public static final int BUFFER_LENGTH = 1024;
  public static final String DEFAULT_CHARSET = "UTF-8";

  public static final Logger log = new Logger(DataUtil.class);

  /* 文件到文件 */
  public static boolean copyTo( File file, File local) {
    // A missing source returns false before the destination is created.
    if (!file.exists()) return false;
    FileInputStream fis = null;
    FileOutputStream fos = null;
    FileChannel input = null;
    FileChannel output = null;
    boolean copy = false;
    try {
      File parent = local.getParentFile();
      if (!parent.exists()) {
        if (!parent.mkdirs()) return false;
      }
      fis = new FileInputStream(file);
      // Overwrites the destination; the source channel is transferred from position 0 for its
      // whole size.
      fos = new FileOutputStream(local);
      input = fis.getChannel();
      output = fos.getChannel();
      input.transferTo(0, input.size(), output);
      copy = true;
    } catch (Exception e) {
      log.d("copy error", e);
    }
    // Streams and channels are closed whatever happened; a close error is logged but leaves the
    // result as already set.
    try {
      if (fis != null) {
        fis.close();
      }
      if (input != null) {
        input.close();
      }
      if (fos != null) {
        fos.close();
      }
      if (output != null) {
        output.close();
      }
    }catch(Exception e) {
      log.d("close error", e);
    }
    return copy;
  }

  /* 内存到文件 */
  public static boolean copyTo(byte[] data, File local, boolean append) {
    FileOutputStream fos = null;
    boolean write = false;
    try {
      File parent = local.getParentFile();
      if (!parent.exists()) {
        if (!parent.mkdirs()) return false;
      }
      // append true adds to the end of an existing file, false truncates it first.
      fos = new FileOutputStream(local, append);
      fos.write(data);
      write = true;
    } catch (Exception e) {
      log.d("write error", e);
    }
    if ( fos != null) {
      try {
        fos.close();
      }catch(Exception e) {
        log.d("close error", e);
      }
    }
    return write;
  }
  /* 内存到文件:append */
  public static boolean copyTo( String data, File local, boolean append) {
    boolean write = false;
    try {
      // Encodes as UTF-8 before writing; CrashLog uses this to append its reports.
      byte[] bytes = data.getBytes(DEFAULT_CHARSET);
      write = copyTo(bytes, local, append);
    } catch (Exception e) {
      log.d("write error", e);
    }
    return write;
  }
  /* 文件到文件 */
  public static boolean copyTo( String src, String dst) {
    return copyTo(new File(src), new File(dst));
  }

  /** 从输入流复制到输出流
   * @param input 输入流
   * @param output 输出流
   * @param isClose 是否关闭输入流 */
  public static boolean copyTo(InputStream input, OutputStream output, boolean isClose) {
    byte[] buffer = new byte[BUFFER_LENGTH];
    boolean copy = false;
    try {
      int len = 0;
      // Reads until read returns -1 (or 0); the output is always closed afterwards, the input only
      // when isClose is true, which lets unzip keep reading later entries.
      while ( (len = input.read(buffer)) > 0) {
        output.write(buffer, 0, len);
      }
      copy = true;
    }catch(Exception e) {
      log.d("copy error", e);
    }
    try {
      if( isClose) {
        input.close();
      }
      output.close();
    }catch(Exception e) {
      log.d("close error", e);
    }
    return copy;
  }
  /** 从输入流复制到输出流 */
  public static boolean copyTo(InputStream input, OutputStream output) {
    return copyTo(input, output, true);
  }
  /** 从输入流复制到文件
   * @param input 输入流
   * @param output 输出文件
   * @param isClose 是否关闭输入流 */
  public static boolean copyTo(InputStream input, File output, boolean isClose) {
    OutputStream fos = null;
    boolean copy = false;
    try {
      File parent = output.getParentFile();
      if (!parent.exists()) {
        if (!parent.mkdirs()) return false;
      }
      // The inner copy closes this stream; if opening it fails, false is returned.
      fos = new FileOutputStream(output);
      copy = copyTo(input, fos, isClose);
    }catch(Exception e) {
      log.d("copy error", e);
    }
    return copy;
  }
  /** 从输入流复制到文件 */
  public static boolean copyTo(InputStream input, File output) {
    return copyTo(input, output, true);
  }

  /* 目录到目录 */
  public static boolean copyFile( File from, File to) {
    if (!from.exists()) {
      return false;
    }
    boolean copy = false;
    // A file is copied directly; a directory copies each child to the same name under to,
    // recursively, and stops at the first failure, so a partial copy can remain.
    if( from.isFile()) {
      copy = copyTo(from, to);
    }else{
      // A directory cannot be copied onto an existing plain file.
      if( to.exists() && to.isFile()) {
        return false;
      }
      File[] files = from.listFiles();
      if (files != null && files.length > 0) {
        String dst = to.getAbsolutePath();
        for (File file : files) {
          copy = copyFile(file,
              new File(dst + File.separator + file.getName()));
          if (!copy) {
            break;
          }
        }
      } else {
        // An empty or unlistable directory only needs the target directory to exist.
        copy = to.isDirectory() ? true : to.mkdirs();
      }
    }
    return copy;
  }
  /* 目录到目录 */
  public static boolean copyFile( String from, String to) {
    return copyFile(new File(from), new File(to));
  }

  /* 文件到内存 */
  public static byte[] readFrom(File local) {
    FileInputStream fin = null;
    ByteArrayOutputStream bos = null;
    byte[] data = null;
    try {
      // Returns null for a missing path, a directory or a read error; an empty file gives an empty
      // array.
      if (local.exists() && local.isFile()) {
        fin = new FileInputStream(local);
        bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_LENGTH];
        int len = 0;
        while((len = fin.read(buffer)) > 0)  {
          bos.write(buffer, 0, len);
        }
        data = bos.toByteArray();
      }
    } catch (Exception e) {
      log.d("read error", e);
    }
    try {
      if (fin != null) {
        fin.close();
      }
      if ( bos != null) {
        bos.close();
      }
    }catch(Exception e) {
      log.d("close error", e);
    }
    return data;
  }
  /* 文件到内存 */
  public static byte[] readFrom( String path) {
    return readFrom(new File(path));
  }

  /* 流 到内存 */
  public static byte[] readFrom(InputStream input) {
    ByteArrayOutputStream bos = null;
    byte[] data = null;
    try {
      bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[BUFFER_LENGTH];
      int len = 0;
      while((len = input.read(buffer)) > 0)  {
        bos.write(buffer, 0, len);
      }
      data = bos.toByteArray();
    } catch (Exception e) {
      log.d("read error", e);
    }
    try {
      // The caller's stream is always closed here, even after a read error.
      if (input != null) {
        input.close();
      }
      if ( bos != null) {
        bos.close();
      }
    }catch(Exception e) {
      log.d("close error", e);
    }
    return data;
  }

  /* 文件到内存 以字符串的形式 */
  public static String readText(File local) {
    byte[] data = null;
    String str = null;
    try {
      data = readFrom(local);
      // A null read carries through as a null string.
      if( data != null) {
        str = new String(data, DEFAULT_CHARSET);
      }
    }catch(Exception e){
      log.d("read error", e);
    }
    return str;
  }
  /* 文件到内存 以字符串的形式 */
  public static String readText(String path) {
    return readText(new File(path));
  }

  /* 流 到内存 以字符串的形式 */
  public static String readText(InputStream input) {
    byte[] data = null;
    String str = null;
    try {
      data = readFrom(input);
      if( data != null) {
        str = new String(data, DEFAULT_CHARSET);
      }
    }catch(Exception e){
      log.d("read error", e);
    }
    return str;
  }

  /* 删除文件 */
  public static boolean deleteFile( File local, boolean self) {
    // Anything that does not exist counts as deleted and returns true, including when resolving
    // its canonical path throws.
    if (!local.exists()) {
      try{
        // 不存在但路径解析不同(如失效的链接)时仍尝试删除
        if( !local.getCanonicalPath().endsWith(local.getAbsolutePath())) {
          return local.delete();
        }
      }catch (Exception e) {}
      return true;
    }
    // Children are always deleted along with their folders; self only decides whether local itself
    // goes, so self false empties the directory and keeps it. The walk stops at the first failure.
    boolean delete = true;
    if (local.isDirectory()) {
      File[] files = local.listFiles();
      if (files != null) {
        for (File it : files) {
          delete = deleteFile(it, true);
          if (!delete) {
            break;
          }
        }
      }
      if (self && delete) {
        delete = local.delete();
      }
    } else {
      delete = local.delete();
    }
    return delete;
  }

  /* 流 到目录 */
  public static boolean unzip( InputStream input, String local) {
    ZipInputStream inner = null;
    boolean bold = false;
    try {
      inner = new ZipInputStream(input);
      // The trailing separator stops a sibling with a longer name from passing the prefix test.
      // Example: base /d/out/ and entry ../out2/x resolve to /d/out2/x/, which does not start with
      // /d/out/, so extraction stops with false.
      String base = new File(local).getCanonicalPath() + File.separator;
      ZipEntry entry = null;
      while ((entry = inner.getNextEntry()) != null) {
        File file = new File(local + File.separator + entry.getName());
        // 拒绝解压到目标目录之外的条目
        if (!(file.getCanonicalPath() + File.separator).startsWith(base)) {
          bold = false;
          break;
        }
        if (entry.isDirectory()) {
          if (!file.exists()) {
            bold = file.mkdirs();
          } else {
            bold = true;
          }
        } else {
          // Each file entry gets its parent folders created, is written to a new file, and leaves
          // the zip stream open for the next entry.
          bold = copyTo( inner, file, false);
        }
        inner.closeEntry();
        // Stops at the first failed entry; the result is the last entry's outcome, and a zip with
        // no entries returns false.
        if( !bold) break;
      }
    }catch(Exception e) {
      log.d("unzip error", e);
    }
    if ( inner != null) {
      try {
        inner.close();
      }catch(Exception e){
        log.d("close error", e);
      }
    }
    return bold;
  }
}
