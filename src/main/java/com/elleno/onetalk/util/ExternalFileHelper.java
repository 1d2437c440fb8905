/*
 * Reads and writes files in shared storage through MediaStore and a ContentResolver, finding them
 * by display name. usePublicProvider must run first. It sets EXTERNAL_CONTENT_URI, which find,
 * copyTo, newUri and the document helpers use, and RELATIVE_PATH, the column name that places new
 * rows in a standard folder such as Downloads. find is the lookup under readFrom, readText, copyTo
 * and moveUri, while the create methods always insert a new row. Failures are logged through
 * Logger and reported as null or false.
 */
package com.elleno.onetalk.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elleno.util.AppUtil;
import com.elleno.util.CallRef;
import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/** 外部文件助手（作用范围-公共存储区）
 *
 */
public class ExternalFileHelper {
    /**
     * Null until usePublicProvider runs. Every lookup by name, and every insert that takes no
     * explicit base URI, uses it.
     */
    public static Uri EXTERNAL_CONTENT_URI;
    /**
     * Name of the relative-path column, or null when it could not be resolved; the inserts then
     * leave out the folder value.
     */
    public static String RELATIVE_PATH;

    /** 查询文件
     * @param cx app上下文
     * @param displayName 展示名称，如"foo.txt"
     * @return 文件地址
     */
    public static Uri find(Context cx, String displayName) {
        // Queries only the _ID of rows whose DISPLAY_NAME equals displayName and turns the first
        // row into a content URI. When several rows share the name, the rest are ignored. A null
        // cursor or no match returns null.
        ContentResolver cr = cx.getContentResolver();
        Cursor cursor = cr.query(ExternalFileHelper.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{displayName}, null);
        if(cursor == null)
            return null;
        Uri uri = null;
        if (cursor.moveToFirst()) {
            long indexID = (long)cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = ContentUris.withAppendedId(ExternalFileHelper.EXTERNAL_CONTENT_URI, indexID);
        }
        // The cursor is closed on both the match and the no-match path before returning.
        cursor.close();
        return uri;
    }

    /** 读取文件
     * @param cx app上下文
     * @param displayName 展示名称，如"foo.txt"
     * @return 字节数据
     */
    public static byte[] readFrom(Context cx, String displayName) {
        // Returns null when no file has that name, when the stream cannot be opened, or when
        // reading throws; the exception is only logged.
        byte[] bytes = null;
        Uri uri = find(cx, displayName);
        if(uri == null)
            return null;
        try {
            ContentResolver cr = cx.getContentResolver();
            InputStream input = cr.openInputStream(uri);
            if(input != null)
                bytes = DataUtil.readFrom(input);
        }
        catch (Exception e) {
            Logger.c("read error", e);
        }
        return bytes;
    }

    /** 读取文件
     * @param cx app上下文
     * @param displayName 展示名称，如"foo.txt"
     * @return 文本数据
     */
    public static String readText(Context cx, String displayName) {
        // Decodes the bytes from readFrom as UTF-8. A missing file gives null, not an empty
        // string.
        String text = null;
        try {
            byte[] bytes = ExternalFileHelper.readFrom(cx, displayName);
            if(bytes != null)
                text = new String(bytes, "UTF-8");
        }
        catch (Exception e) {
            Logger.c("read error", e);
        }
        return text;
    }

    /**
     * 创建文件
     * @param cx app上下文
     * @param newName 新名称，如"foo.txt"
     * @param data 字节数据
     * @return 文件地址
     */
    public static Uri copyTo(Context cx, String newName, byte[] data) {
        // Reuses an existing row with the same name, so repeated calls overwrite one file instead
        // of adding copies. A new row in Downloads is inserted only when none is found.
        Uri uri = find(cx, newName);
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
            if (ExternalFileHelper.RELATIVE_PATH != null) {
                values.put(ExternalFileHelper.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            }
            ContentResolver cr = cx.getContentResolver();
            uri = cr.insert(ExternalFileHelper.EXTERNAL_CONTENT_URI, values);
        }
        if (uri != null) {
            try {
                ContentResolver cr = cx.getContentResolver();
                // Mode "wt" truncates, so writing 10 bytes over a 100-byte file leaves exactly 10
                // bytes with no old tail.
                OutputStream output = cr.openOutputStream(uri, "wt");
                if (output != null) {
                    output.write(data);
                    output.close();
                }
            }
            catch (Exception e) {
                Logger.c("write error", e);
            }
        }
        // The URI is returned even when the write threw, since that failure is only logged.
        return uri;
    }

    /**
     * 创建文件
     * @param cx app上下文
     * @param newName 新名称，如"foo.txt"
     * @param text 文本数据
     * @return 文件地址
     */
    public static Uri copyTo(Context cx, String newName, String text) {
        // Encodes the text as UTF-8 and returns null, without touching storage, if encoding fails.
        byte[] data = null;
        try {
            data = text.getBytes("UTF-8");
        }
        catch (Exception e) {
            Logger.c("write error", e);
            return null;
        }
        return ExternalFileHelper.copyTo(cx, newName, data);
    }

    /** 创建文件
     * @param cx app上下文
     * @param newName 新名称，如"foo.txt"
     * @param baseUri 根地址，如MediaStore.Images.Media.EXTERNAL_CONTENT_URI（图片类）
     * @param relativePath 路径名称，如Environment.DIRECTORY_DOCUMENTS
     * @param data 字节数据
     * @return 文件地址
     */
    public static Uri create(Context cx, Uri baseUri, String relativePath, String newName, byte[] data) {
        // Unlike copyTo, this does no lookup by name: every call inserts a new row. baseUri and
        // relativePath choose the collection and the folder.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
        if (ExternalFileHelper.RELATIVE_PATH != null) {
            values.put(ExternalFileHelper.RELATIVE_PATH, relativePath);
        }
        ContentResolver cr = cx.getContentResolver();
        Uri uri = cr.insert(baseUri, values);
        if (uri != null) {
            try {
                OutputStream outputStream = cx.getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    outputStream.write(data);
                    outputStream.close();
                }
            } catch (Exception e) {
                Logger.c("write error", e);
            }
        }
        return uri;
    }

    /** 创建文件
     * @param cx app上下文
     * @param newName 新名称，如"foo.txt"
     * @param baseUri 根地址，如MediaStore.Images.Media.EXTERNAL_CONTENT_URI（图片类）
     * @param relativePath 路径名称，如Environment.DIRECTORY_DOCUMENTS
     * @param SrC 原文件地址
     * @return 文件地址
     */
    public static Uri create(Context cx, Uri baseUri, String relativePath, String newName, File SrC) {
        // A missing source returns null before any row is inserted. Otherwise the file's bytes are
        // copied into the new row by DataUtil.copyTo, and the URI is returned even if that copy
        // throws.
        if(!SrC.exists())
            return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
        if (ExternalFileHelper.RELATIVE_PATH != null) {
            values.put(ExternalFileHelper.RELATIVE_PATH, relativePath);
        }
        ContentResolver cr = cx.getContentResolver();
        Uri uri = cr.insert(baseUri, values);
        if (uri != null) {
            try {
                OutputStream outputStream = cx.getContentResolver().openOutputStream(uri);
                FileInputStream inputStream = new FileInputStream(SrC);
                DataUtil.copyTo(inputStream, outputStream);
            } catch (Exception e) {
                Logger.c("write error", e);
            }
        }
        return uri;
    }

    /** 创建文件
     * @param cx app上下文
     * @param newName 新名称，如"foo.txt"
     * @param data 字节数据
     * @return 文件地址
     */
    public static Uri createDocument(Context cx, String newName, byte[] data) {
        // Byte documents go to Downloads in the collection chosen by usePublicProvider.
        Uri baseUri = ExternalFileHelper.EXTERNAL_CONTENT_URI;
        String relativePath = Environment.DIRECTORY_DOWNLOADS;
        return ExternalFileHelper.create(cx, baseUri, relativePath, newName, data);
    }

    /** 创建文件
     * @param cx app上下文
     * @param newName 新名称，如"foo.txt"
     * @param SrC 原文件地址
     * @return 文件地址
     */
    public static Uri createDocument(Context cx, String newName, File SrC) {
        Uri baseUri = ExternalFileHelper.EXTERNAL_CONTENT_URI;
        String relativePath = Environment.DIRECTORY_DOWNLOADS;
        return ExternalFileHelper.create(cx, baseUri, relativePath, newName, SrC);
    }

    /** 创建图片
     * @param cx app上下文
     * @param newName 新名称，如"foo.jpg"
     * @param SrC 原文件地址
     * @return 文件地址
     */
    public static Uri createPicture(Context cx, String newName, File SrC) {
        // Pictures go to the images collection under Pictures, whatever EXTERNAL_CONTENT_URI
        // holds.
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String relativePath = Environment.DIRECTORY_PICTURES;
        return ExternalFileHelper.create(cx, baseUri, relativePath, newName, SrC);
    }

    /** 创建视频
     * @param cx app上下文
     * @param newName 新名称，如"foo.mp4"
     * @param SrC 原文件地址
     * @return 文件地址
     */
    public static Uri createMovie(Context cx, String newName, File SrC) {
        // Videos go to the video collection under Movies, whatever EXTERNAL_CONTENT_URI holds.
        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String relativePath = Environment.DIRECTORY_MOVIES;
        return ExternalFileHelper.create(cx, baseUri, relativePath, newName, SrC);
    }

    /** 创建文件
     * @param cx app上下文
     * @param file 本地文件路径，取其文件名
     * @return 文件地址
     */
    public static Uri newUri(Context cx, String file) {
        // Only the last path segment is used as the display name, so "/a/b/foo.txt" inserts an
        // empty Downloads row named foo.txt. Its URI is returned for the caller to write into.
        String newName = new File(file).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
        if (ExternalFileHelper.RELATIVE_PATH != null) {
            values.put(ExternalFileHelper.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        }
        ContentResolver cr = cx.getContentResolver();
        return cr.insert(ExternalFileHelper.EXTERNAL_CONTENT_URI, values);
    }

    /** 读取并删除Uri
     * @param cx app上下文
     * @param file 需要加载到的目标文件
     * @return 是否执行成功
     */
    public static boolean moveUri(Context cx, String file) {
        // Looks up the row by the target's file name and copies it to the local path. The row is
        // deleted only after the copy reports success, so a failed copy leaves the shared file in
        // place.
        File dst = new File(file);
        Uri uri = ExternalFileHelper.find(cx, new File(file).getName());
        if(uri == null)
            return false;

        boolean ret = false;
        try {
            ContentResolver cr = cx.getContentResolver();
            InputStream input = cr.openInputStream(uri);
            ret = DataUtil.copyTo(input, dst);
            if(ret)
                cr.delete(uri, null, null);
        }
        catch (Exception e) {
            Logger.c("read error", e);
            ret = false;
        }
        return ret;
    }
    /** 开启新的URI
     */
    public static void usePublicProvider() {
        // Registers newUri as AppUtil.uriOfPublic, a reflective CallRef taking (Context, String),
        // before the URIs are resolved.
        AppUtil.uriOfPublic = new CallRef(ExternalFileHelper.class,
                "newUri", new Class[] { Context.class, String.class }, null);
        try {
            // Both fields are read by reflection, so this method runs even where
            // MediaStore.Downloads or RELATIVE_PATH does not exist. On any failure the general
            // files collection is used, and RELATIVE_PATH keeps whatever value it held before.
            Class<?> cl = Class.forName("android.provider.MediaStore$Downloads");
            Field field = cl.getDeclaredField("EXTERNAL_CONTENT_URI");
            ExternalFileHelper.EXTERNAL_CONTENT_URI = (Uri) field.get(null);
            cl = Class.forName("android.provider.MediaStore$MediaColumns");
            field = cl.getDeclaredField("RELATIVE_PATH");
            ExternalFileHelper.RELATIVE_PATH = (String) field.get(null);
        }
        catch (Exception e) {
            Logger.c("public storage error", e);
            // Android10版本以上才能支持公共存储区
            ExternalFileHelper.EXTERNAL_CONTENT_URI = MediaStore.Files.getContentUri("external");
        }
    }
}
