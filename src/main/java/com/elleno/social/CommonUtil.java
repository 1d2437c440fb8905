/*
 * Shows toasts and dialogs on the top CoreActivity and shortens strings to a display width. Each
 * public overload fetches the top activity and returns quietly if there is none. Otherwise it
 * hands off to a private method that posts the work through TaskDispatcher. Toasts and dialogs
 * come from a builder class registered by setToastBuilder or setDialogBuilder, or else from
 * Toast.makeText and DialogReflex.build. The last toast is kept weakly in the app-shared store so
 * a later toast or cancelToast can dismiss it.
 */
package com.elleno.social;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.util.CallRef;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.DialogReflex;

import java.lang.ref.WeakReference;

public class CommonUtil {

    // Characters above Latin-1 count as double width.
    public static String ellipsize(String s, int length) {
        // The budget is length * 2 units, and the result, tail included, fits in it. For
        // "abcdefgh" at length 3, all 6 units are spent at index 5. Stepping back to index 3 frees
        // 3 units for the tail, giving "abc...".
        String e_tail = "...";
        String ellipsis = "";
        // Under 4 units there is no room for one character plus the tail.
        if (LangUtil.isEmpty(s) || length * 2 < e_tail.length() + 1) return ellipsis;
        int end = 0, tail = length * 2;
        for (; end < s.length(); end++) {
            tail = (s.charAt(end) > '\u00ff')? tail - 2 : tail - 1;
            if (tail <= 0) break;
        }
        // The whole string fits, as "abcdef" does at length 3, reaching exactly zero on its last
        // character.
        if (end >= s.length() - 1 && tail >= 0) return s;
        // Units to free are the tail plus any overshoot; a wide character that drove tail to -1
        // makes this 4.
        tail = e_tail.length() - tail;
        int begin = end;
        // If this walk reaches index 0, nothing fits and an empty string is returned.
        for (; begin > 0; begin--) {
            tail = (s.charAt(begin) > '\u00ff')? tail - 2 : tail - 1;
            if (tail <= 0) break;
        }
        if (begin > 0) ellipsis = s.substring(0, begin) + e_tail;
        return ellipsis;
    }

    private static CallRef TOAST_BUILDER;
    public static final String KEY_TOAST = "toast";

    /**
     * The class's makeText(Context, CharSequence, int) must return a Toast, since the result is
     * cast to one.
     */
    public static void setToastBuilder(Class<?> clazz) {
        TOAST_BUILDER = new CallRef(clazz, "makeText",
                new Class[]{ Context.class, CharSequence.class, Integer.TYPE }, null);
    }

    private static void toast(final Context context,
                              final String info, final int duration, final int gravity) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Dismisses the previous toast so a new message replaces it.
                CommonUtil.cancelToast();
                Object res;
                if (TOAST_BUILDER != null) {
                    // The arguments go on a clone, not on the shared TOAST_BUILDER.
                    res = TOAST_BUILDER.clone().datas(
                            new Object[]{ context, info, duration }).invoke();
                    // A null result shows nothing and stores no new reference.
                    if (res == null) return;
                    Toast toast = (Toast) res;
                    if (gravity > 0) toast.setGravity(gravity, 0, 0);
                    toast.show();
                } else {
                    if (context instanceof Activity) {
                        res = Toast.makeText(context.getApplicationContext(), info, duration);
                    } else {
                        res = Toast.makeText(context, info, duration);
                    }
                    if (gravity > 0) ((Toast) res).setGravity(gravity, 0, 0);
                    ((Toast) res).show();
                }
                // Held weakly so cancelToast can reach the toast without keeping it alive.
                CoreActivity.setAppShared(KEY_TOAST, new WeakReference<Object>(res));
            }
        });
    }

    public static void toast(final String info, final int duration, final int gravity) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        toast(top, info, duration, gravity);
    }

    public static void toast(final int resId, final int duration, final int gravity) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        // The resource string is resolved before posting.
        toast(top, top.getString(resId), duration, gravity);
    }

    public static void toast(final String info) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        // Gravity 0 keeps the default position.
        toast(top, info, Toast.LENGTH_SHORT, 0);
    }

    public static void toast(final int resId) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        toast(top, top.getString(resId), Toast.LENGTH_SHORT, 0);
    }

    public static void cancelToast() {
        WeakReference<?> ref = (WeakReference<?>) CoreActivity.getAppShared(KEY_TOAST, true);
        if (ref == null || ref.get() == null) return;
        ((Toast) ref.get()).cancel();
    }

    private static CallRef DIALOG_BUILDER;

    /**
     * The makeDialog(Context) result is cast to DialogReflex, so it must be one; a null result
     * shows no dialog.
     */
    public static void setDialogBuilder(Class<?> clazz) {
        DIALOG_BUILDER = new CallRef(clazz, "makeDialog",
                new Class[]{ Context.class }, null);
    }

    private static void alert(final Context context, final String title, final String message) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                Object dialog;
                if (DIALOG_BUILDER != null) {
                    dialog = DIALOG_BUILDER.copyAndInvoke(null, context);
                    if (dialog == null) return;
                } else {
                    dialog = DialogReflex.build(context);
                }
                ((DialogReflex) dialog).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public static void alert(final String title, final String message) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        alert(top, title, message);
    }

    public static void alert(final int title_res, final int message_res) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        alert(top, top.getString(title_res), top.getString(message_res));
    }

    /**
     * A null positive label falls back to the platform OK text. The same action is set on both
     * buttons, so it must tell them apart itself.
     */
    public static void alert(final Context context, final String title, final String message,
                              final String positive, final DialogInterface.OnClickListener action) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                Object dialog;
                if (DIALOG_BUILDER != null) {
                    dialog = DIALOG_BUILDER.copyAndInvoke(null, context);
                    if (dialog == null) return;
                } else {
                    dialog = DialogReflex.build(context);
                }
                ((DialogReflex) dialog).setTitle(title).setMessage(message)
                        .setPositiveButton((positive != null)? positive :
                                context.getString(android.R.string.ok), action)
                        .setNegativeButton(android.R.string.cancel, action).show();
            }
        });
    }

    public static void alert(final String title, final String message,
                             final DialogInterface.OnClickListener action) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        alert(top, title, message, null, action);
    }

    public static void alert(final int title_res, final int message_res,
                             final DialogInterface.OnClickListener action) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        alert(top, top.getString(title_res), top.getString(message_res), null, action);
    }

}
