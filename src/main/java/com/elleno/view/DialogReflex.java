/*
 * Wraps a dialog builder object behind the DialogBuilder interface and drives it entirely through
 * reflection, so the same calls work on either the AppCompat AlertDialog.Builder or the platform
 * one. build picks the builder: with a positive theme id it tries to construct the AppCompat
 * ContextThemeWrapper and Builder by class name, and falls back to android.app.AlertDialog.Builder
 * when either cannot be made. Each setter looks up the same-named method on the delegate and
 * returns this for chaining, doing nothing if the lookup or call fails. create and show replace
 * the delegate with the resulting Dialog, which getDialog then exposes.
 */
package com.elleno.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.elleno.util.AppUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Dialog 反射实现, 用于不同版本或AppCompat
 */
public class DialogReflex implements DialogBuilder {
    /**
     * Holds the builder until create or show runs, then the Dialog they returned, or null if that
     * reflective call failed. getDialog and any later setter calls act on whichever object is held
     * at the time.
     */
    private Object delegate;

    public DialogReflex(Object b) { delegate = b; }

    public Context getContext() {
        try {
            // getDeclaredMethod only sees methods declared by the delegate's own class, not
            // inherited ones. Any lookup or invocation failure yields null rather than an
            // exception.
            Method method = delegate.getClass().getDeclaredMethod("getContext");
            return (Context) method.invoke(delegate);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Shared by every setter. The lookup is by exact parameter types, so impl must match the
     * target's declared signature exactly (int.class, not Integer.class). Failures are swallowed
     * and the method's return value is discarded, so this is always returned.
     */
    private DialogBuilder invoke(String name, Class<?>[] impl, Object[] args) {
        try {
            Method method = delegate.getClass().getDeclaredMethod(name, impl);
            method.invoke(delegate, args);
        } catch (Exception ignored) {
        }
        return this;
    }
    public DialogBuilder setTitle(CharSequence v) {
        return invoke("setTitle", new Class[] {CharSequence.class}, new Object[] {v});
    }
    public DialogBuilder setTitle(int v) {
        return invoke("setTitle", new Class[] {int.class}, new Object[] {v});
    }
    public DialogBuilder setMessage(CharSequence v) {
        return invoke("setMessage", new Class[] {CharSequence.class}, new Object[] {v});
    }
    public DialogBuilder setMessage(int v) {
        return invoke("setMessage", new Class[] {int.class}, new Object[] {v});
    }
    public DialogBuilder setIcon(int v) {
        return invoke("setIcon", new Class[] {int.class}, new Object[] {v});
    }
    public DialogBuilder setPositiveButton(CharSequence v, DialogInterface.OnClickListener l) {
        return invoke("setPositiveButton", new Class[] {CharSequence.class, DialogInterface.OnClickListener.class}, new Object[] {v, l});
    }
    public DialogBuilder setPositiveButton(int v, DialogInterface.OnClickListener l) {
        return invoke("setPositiveButton", new Class[] {int.class, DialogInterface.OnClickListener.class}, new Object[] {v, l});
    }
    public DialogBuilder setNegativeButton(CharSequence v, DialogInterface.OnClickListener l) {
        return invoke("setNegativeButton", new Class[] {CharSequence.class, DialogInterface.OnClickListener.class}, new Object[] {v, l});
    }
    public DialogBuilder setNegativeButton(int v, DialogInterface.OnClickListener l) {
        return invoke("setNegativeButton", new Class[] {int.class, DialogInterface.OnClickListener.class}, new Object[] {v, l});
    }
    public DialogBuilder setNeutralButton(CharSequence v, DialogInterface.OnClickListener l) {
        return invoke("setNeutralButton", new Class[] {CharSequence.class, DialogInterface.OnClickListener.class}, new Object[] {v, l});
    }
    public DialogBuilder setNeutralButton(int v, DialogInterface.OnClickListener l) {
        return invoke("setNeutralButton", new Class[] {int.class, DialogInterface.OnClickListener.class}, new Object[] {v, l});
    }
    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener l) {
        return invoke("setOnCancelListener", new Class[] {DialogInterface.OnCancelListener.class}, new Object[] {l});
    }
    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener l) {
        return invoke("setOnDismissListener", new Class[] {DialogInterface.OnDismissListener.class}, new Object[] {l});
    }
    public DialogBuilder setOnKeyListener(DialogInterface.OnKeyListener l) {
        return invoke("setOnKeyListener", new Class[] {DialogInterface.OnKeyListener.class}, new Object[] {l});
    }
    public DialogBuilder setItems(CharSequence[] v, DialogInterface.OnClickListener l) {
        return invoke("setItems", new Class[] {CharSequence[].class, DialogInterface.OnClickListener.class}, new Object[] {v, l});
    }
    public DialogBuilder setMultiChoiceItems(CharSequence[] v, boolean[] c, DialogInterface.OnMultiChoiceClickListener l) {
        return invoke("setMultiChoiceItems", new Class[] {CharSequence[].class, boolean[].class, DialogInterface.OnMultiChoiceClickListener.class}, new Object[] {v, c, l});
    }
    public DialogBuilder setSingleChoiceItems(CharSequence[] v, int c, DialogInterface.OnClickListener l) {
        return invoke("setSingleChoiceItems", new Class[] {CharSequence[].class, int.class, DialogInterface.OnClickListener.class}, new Object[] {v, c, l});
    }
    public DialogBuilder setView(View v) {
        return invoke("setView", new Class[] {View.class}, new Object[] {v});
    }
    public DialogBuilder setView(View v, int left, int top, int right, int bottom) {
        return invoke("setView", new Class[] {View.class, int.class, int.class, int.class, int.class}, new Object[] {v, left, top, right, bottom});
    }
    public DialogBuilder setView(int v) {
        return invoke("setView", new Class[] {int.class}, new Object[] {v});
    }
    public DialogBuilder setCancelable(boolean v) {
        return invoke("setCancelable", new Class[] {boolean.class}, new Object[] {v});
    }

    public Dialog create() {
        // Uses the static invoke overload, which finds the method with getMethod (public,
        // including inherited) and returns the call's result. The builder is then replaced by the
        // dialog, so a second create would look up create on the Dialog itself.
        Dialog dialog = (Dialog)invoke(delegate, "create", null, null);
        delegate = dialog;
        return dialog;
    }
    public Dialog show() {
        Dialog dialog = (Dialog)invoke(delegate, "show", null, null);
        delegate = dialog;
        return dialog;
    }
    public Dialog show(DialogInterface.OnShowListener l) {
        // Goes through create rather than show so the listener is in place before dialog.show()
        // runs.
        Dialog dialog = create();
        dialog.setOnShowListener(l);
        dialog.show();
        return dialog;
    }
    public Dialog getDialog() {
        // Returns null while the delegate is still a builder, that is, before create or show.
        if (delegate instanceof Dialog) {
            return (Dialog)delegate;
        }
        return null;
    }

    //使用反射实现动态选择支持 v7 appCompat
    private static Object newInstance(String clazName, Class<?>[] impl, Object[] args) {
        // Resolves the class by name at run time, so the AppCompat classes are only used if
        // present. A missing class, a missing public constructor, or a throwing constructor all
        // return null, which build treats as unavailable.
        try {
            Class<?> cls = Class.forName(clazName);
            Constructor<?> con = cls.getConstructor(impl);
            return con.newInstance(args);
        } catch (Exception e) {
            return null;
        }
    }
    private static Object invoke(Object dst, String name, Class<?>[] impl, Object[] args) {
        try {
            // Unlike the instance invoke, this finds public inherited methods too and hands back
            // the call's result, with null on any failure.
            Method method = dst.getClass().getMethod(name, impl);
            return method.invoke(dst, args);
        } catch (Exception e) {
            return null;
        }
    }
    public static DialogReflex build(Context context) {
        // Looks up the id of the AppCompat light no-action-bar theme through AppUtil, and lets
        // build(context, theme) choose the builder by whether that id is positive.
        int theme = AppUtil.getResource("android.support.v7.appcompat", "style.Theme_AppCompat_Light_NoActionBar");
        return build(context, theme);
    }
    public static DialogReflex build(Context context, int theme) {
        // A theme of zero or less skips AppCompat entirely. Otherwise the context is first wrapped
        // in a themed context, and that wrapper, not the original context, is passed to the
        // AppCompat Builder. A null at either step falls through to the platform builder.
        if (theme > 0) {
            Object obj = newInstance("android.support.v7.view.ContextThemeWrapper",
                new Class[] {Context.class, int.class}, new Object[] {context, theme});
            if (obj != null) {
                obj = newInstance("android.support.v7.app.AlertDialog$Builder",
                    new Class[] {Context.class}, new Object[] {obj});
                if (obj != null) {
                    return new DialogReflex(obj);
                }
            }
        }
        // Fallback used whenever AppCompat cannot be built or no theme was given; the theme
        // argument is not applied here.
        return new DialogReflex(new AlertDialog.Builder(context));
    }
}
