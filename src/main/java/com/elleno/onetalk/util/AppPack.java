/*
 * Calls into an optional helper class by name through reflection, so the app runs whether or not
 * that class is present. createMd gets an instance from the class's static createInstance method.
 * parseMd passes that instance and a text to its static parse method. A static flag records a
 * failed createMd so that later calls return null at once.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.util.Logger;

import java.lang.reflect.Method;

public class AppPack {

    public static final String TAG = "AppPack";

    /**
     * Holds 0 until createMd first fails, then -1 from then on; it is never reset and is not
     * changed on success.
     */
    private static int mdAvailable = 0;
    private static final String PACK_MD = "com.elleno.util.MdUtil";

    public static Object createMd(Context context){
        if(mdAvailable == -1) return null;
        try{
            Class<?> cls = Class.forName(PACK_MD);
            Method md = cls.getDeclaredMethod("createInstance", Context.class);
            Object value = md.invoke(null, context);
            return value;
        }catch (Exception e){
            // Any reflection or invocation failure ends up here, including the class being absent.
            Logger.t(TAG, "md not available", Logger.LEVEL_WARN);
            if(mdAvailable == 0) mdAvailable = -1;
            return null;
        }
    }

    /**
     * Does not consult mdAvailable; on any failure, including a null or wrong instance, the input
     * text is returned unchanged.
     */
    public static CharSequence parseMd(Object instance, String text){
        try{
            Class<?> cls = Class.forName(PACK_MD);
            Method md = cls.getDeclaredMethod("parse", Object.class, String.class);
            CharSequence result = (CharSequence) md.invoke(null, instance, text);
            return result;
        }catch (Exception e){
            Logger.t(TAG, "md parse error", e);
            return text;
        }
    }

}
