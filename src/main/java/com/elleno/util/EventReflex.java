/*
 * Implements Android dialog and view listeners by turning each callback into a reflective call of
 * a named method on a receiver, which is an object or a Class for a static method. By default the
 * method gets the callback's own arguments, with the first replaced by data, declared as type,
 * when data is set. With bgTypes set, those types are used instead and the call happens only when
 * data is null or equals the callback's last argument; bgDatas, when set, replaces the arguments.
 * Errors are logged and the callback proceeds as if null was returned.
 */
package com.elleno.util;

import android.content.DialogInterface;
import android.view.View;

import java.lang.reflect.Method;

/** 回调代理 */
public class EventReflex implements

//对话框相关回调
DialogInterface.OnClickListener ,
DialogInterface.OnMultiChoiceClickListener ,
DialogInterface.OnCancelListener ,
DialogInterface.OnDismissListener ,
//UI相关回调
View.OnClickListener ,
View.OnLongClickListener
{

    private Object receiver ;
    private String method ;
    private Class<?> type ;
    private Object data ;
    /**
     * Fixed parameter types and values; when set they override what the callback supplies.
     */
    private Class<?>[] bgTypes ;
    private Object[] bgDatas ;

    /* 对象,方法名,数据类型,数据 */
    public EventReflex( Object recv, String method, Class<?> type, Object data) {
        this.receiver = recv;
        this.method = method;
        this.type = type;
        this.data = data;
    }

    /* 对象,方法名,后台类型列表,后台参数列表 */
    public EventReflex(Object recv, String m,
                       Class<?>[] bgTypes, Object[] bgDatas) {
        this.receiver = recv;
        this.method = m;
        this.bgTypes = bgTypes;
        this.bgDatas = bgDatas;
    }

    public EventReflex(Object recv, String m) {
        this.receiver = recv;
        this.method = m;
    }

    public EventReflex() {
    }

    private Object reflex( Object receiver, String method, Class<?>[] types, Object[] args) {
        try {
            Class<?>[] _types;
            if( bgTypes != null) {
                // Example: with data(2), onClick(dialog, 1) builds args {2, 1}; 2 does not equal
                // 1, so nothing runs, while onClick(dialog, 2) goes ahead.
                if( data != null && !data.equals(args[args.length -1])) {
                    return null;
                }

                _types = bgTypes;
            }else{
                _types = types;
            }
            Object[] _args = bgDatas != null ? bgDatas : args;

            if( receiver instanceof Class){
                Class<?> clazz = (Class<?>)receiver;
                // Only methods declared on that class itself are found; setAccessible lets private
                // ones be called.
                Method mth = clazz.getDeclaredMethod(method, _types);
                mth.setAccessible(true);
                return mth.invoke(null, _args);
            }else{
                Class<?> clazz = receiver.getClass();
                Method mth = clazz.getDeclaredMethod(method, _types);
                mth.setAccessible(true);
                return mth.invoke(receiver, _args);
            }
        }
        catch (NoSuchMethodException ne) {
            Logger.t("EventReflex", method + " not found");
        }
        catch (Exception e) {
            Logger.t("EventReflex", "invoke method error", e);
        }
        return null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        reflex(receiver, method,
                new Class<?>[]{ data !=null ? type : DialogInterface.class, int.class, boolean.class},
                new Object[]{ data !=null ? data : dialog, which, isChecked}
        );
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        reflex(receiver, method,
                new Class<?>[]{ data !=null ? type : DialogInterface.class, int.class },
                new Object[]{ data !=null ? data : dialog, which}
        );
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel and dismiss pass -1000 in the int slot, so one method taking (X, int) can serve
        // clicks, cancels and dismisses.
        reflex(receiver, method,
                new Class<?>[]{ data !=null ? type : DialogInterface.class, int.class },
                new Object[]{ data !=null ? data : dialog, -1000}
        );
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        reflex(receiver, method,
                new Class<?>[]{ data !=null ? type : DialogInterface.class, int.class },
                new Object[]{ data !=null ? data : dialog, -1000}
        );
    }

    @Override
    public void onClick(View v) {
        // View callbacks pass a single argument: the view, or data when set.
        reflex(receiver, method,
                new Class<?>[]{ data ==null ? View.class : type },
                new Object[]{ data ==null ? v : data }
        );
    }
    @Override
    public boolean onLongClick(View v) {
        Object r = reflex(receiver, method,
                new Class<?>[]{ data ==null ? View.class : type },
                new Object[]{ data ==null ? v : data }
        );
        // Consumes the long click unless the method returns Boolean.FALSE; void methods and failed
        // calls count as consumed.
        return !Boolean.FALSE.equals(r);
    }

    /* 对象 */
    public EventReflex receiver( Object recv) {
        this.receiver = recv;
        return this;
    }

    /* 方法名 */
    public EventReflex method( String method) {
        this.method = method;
        return this;
    }

    /* 类型 */
    public EventReflex type( Class<?> type) {
        this.type = type;
        return this;
    }

    /* 数据 */
    public EventReflex data( Object data) {
        this.data = data;
        return this;
    }
}
