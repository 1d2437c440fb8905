package com.elleno.onetalk.util;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.elleno.util.AppUtil;
import com.elleno.util.CallRef;
import com.elleno.util.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ExternalFileProvider extends FileProvider
{
    @Override
    public void attachInfo(Context context, ProviderInfo info)
    {
        super.attachInfo(context, info);
        try {
            File eFilePath = context.getExternalFilesDir(null);
            // Without an external directory, for example when storage is unavailable, no extra
            // root is added and the configured paths still apply.
            if (eFilePath == null) return;
            // grant external storage "files" for file open
            Field fld = FileProvider.class.getDeclaredField("mStrategy");
            fld.setAccessible(true);
            Object strategy = fld.get(this);
            fld = strategy.getClass().getDeclaredField("mRoots");
            fld.setAccessible(true);
            HashMap mRoots = (HashMap)fld.get(strategy);
            // A "files" root already declared in the provider's path metadata is kept as is.
            if (mRoots.containsKey("files")) return;

            Method method = strategy.getClass().getDeclaredMethod("addRoot", String.class, File.class);
            method.setAccessible(true);
            method.invoke(strategy, "files", eFilePath);
        } catch (Exception e) {
            Logger.c("update file provider error", e);
        }
    }

    public static Uri getUriForFile(Context context, File file) {
        try {
            String authority = context.getPackageName() + ".fileProvider";
            return FileProvider.getUriForFile(context, authority, file);
        } catch (Exception e) {
            Logger.c("no file provider error", e);
            // Reached when the authority is not registered or the file lies outside every root;
            // receivers then get a plain file Uri.
            return Uri.fromFile(file);
        }
    }
    public static Uri getUriForFile(Context context, String path) {
        return getUriForFile(context, new File(path));
    }

    public static void useDefaultProvider() {
        AppUtil.fileAsContent = new CallRef(ExternalFileProvider.class
                , "getUriForFile", new Class[] {Context.class, String.class}, null);
    }
}
