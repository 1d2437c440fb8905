/*
 * Runs a reflective call on a target that is an object, a Class for static members, or a Field
 * reached through field(), using a method name, parameter types and an argument array indexed like
 * those types. field() steps into a declared field, making that Field the receiver and its owner
 * the single argument, so the default name "get" with types {Object} ends up calling
 * Field.get(owner). Failures are logged and invoke returns the caller's default instead of
 * throwing.
 */
package com.elleno.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** 调用引用
 *  统一反射调用和事件引用 */
public class CallRef {

    private Object receiver;
    private String method;
    private Class<?>[] types;
    private Object[] datas;

    public CallRef( Object recv, String m, Class<?>[] ts, Object[] ds) {
        receiver = recv;
        method = m;
        types = ts;
        datas = ds;
    }

    public CallRef( Object recv, String m) {
        receiver = recv;
        method = m;
    }
    public CallRef( Object recv) {
        receiver = recv;
        method = "get";
    }

    public CallRef receiver( Object recv) {
        this.receiver = recv;
        return this;
    }
    public CallRef method( String m) {
        this.method = m;
        return this;
    }
    public CallRef types( Class<?>[] ts) {
        this.types = ts;
        return this;
    }
    public CallRef datas( Object[] ds) {
        this.datas = ds;
        return this;
    }
    //根据类型添加参数数据: 新建时会有默认null数据
    public CallRef data( Object o) {
        if( this.datas == null) {
            this.datas = new Object[types.length];
        }
        // Puts o in the first slot whose type accepts o's runtime class, overwriting that slot; if
        // no type accepts it, o is dropped. Example: with types {String, Object}, data("a") fills
        // slot 0 and data(5) skips String and fills slot 1.
        int i = 0; for(; i<types.length; i++) {
            if( types[i].isAssignableFrom(o.getClass()) ) {
                this.datas[i] = o;
                break;
            }
        }
        return this;
    }
    //根据用户输入添加参数数据: 填入第一个空位
    public CallRef fill( Object o) {
        if( this.datas == null) {
            this.datas = new Object[types.length];
        }
        // Ignores the types and takes the first null slot; when every slot is filled the value is
        // dropped.
        int i = 0; for(; i<types.length; i++) {
            if( datas[i] == null) {
                datas[i] = o;
                break;
            }
        }
        return this;
    }

    //根据域创建引用：field成为receiver
    public CallRef field( String field) {
        Field rFieldRef;
        Object rReceiver;
        Object rDataRef;
        try {
            // When already on a Field, its current value in the owner datas[0] (null for a static
            // field) becomes the object whose field is looked up next.
            Object base = receiver instanceof Field ?
                    ((Field)receiver).get(datas == null ? null : datas[0]) : receiver;
            Class<?> clazz = base instanceof Class ?
                    (Class<?>)base : base.getClass();
            rFieldRef = clazz.getDeclaredField(field);

            if( this.types == null) {
                this.types = new Class[]{Object.class};
            }
            // The owner replaces the arguments whenever the step starts from a Field; a Class base
            // stores null, so the later Field.get reads a static field.
            if( this.datas == null || this.receiver instanceof Field) {
                rDataRef = base instanceof Class ?
                        null : base;
                this.datas = new Object[]{rDataRef};
            }
            rReceiver = rFieldRef;
            receiver = rReceiver;
        }catch (NoSuchFieldException ne) {
            Logger.t("CallRef", field + " not found");
        }catch (IllegalAccessException ie) {
            Logger.t("CallRef", field + " not accessible");
        }
        return this;
    }

    //支持FIELD访问
    //CallRef [.field().]*.field().access
    public CallRef access() {
        if( receiver instanceof Field) {
            ((Field)receiver).setAccessible(true);
        }
        return this;
    }

    //复制一个引用:支持字段引用的访问
    @Override
    public CallRef clone() {
        Object[] nd = null;
        if( datas != null) {
            nd = new Object[types.length];
            System.arraycopy(datas, 0, nd, 0, datas.length);
        }
        return new CallRef(receiver, method, types, nd);
    }

    /** 反射调用方法 */
    public Object invoke( Object d) {
        try {
            // A Class receiver calls a static method declared on it; otherwise the method must be
            // declared on the receiver's own runtime class, since getDeclaredMethod skips
            // inherited ones.
            if( this.receiver instanceof Class) {
                Class<?> clazz = (Class<?>)receiver;
                Method method = clazz.getDeclaredMethod(this.method, types);
                return method.invoke(null, datas);
            }else{
                Class<?> clazz = this.receiver.getClass();
                Method method = clazz.getDeclaredMethod(this.method, types);
                return method.invoke(this.receiver, datas);
            }
        }catch (NoSuchMethodException ne) {
            Logger.t("CallRef", this.method + " not found");
        }
        catch (Exception e) {
            Logger.t("CallRef", "invoke method error", e);
        }
        // d comes back only when lookup or invocation fails; a method that returns null yields
        // null.
        return d;
    }
    public Object invoke(){
        return invoke(null);
    }
    /** 副本调用 */
    public Object copyAndInvoke( Object d, Object ...ds){
        // Works on a copy so this reference's arguments stay unchanged, then places each extra
        // value by type. Example: types {Integer, String}, datas {null, "x"}: copyAndInvoke(d, 3)
        // calls with {3, "x"}.
        Object[] nd = new Object[types.length];
        if( datas != null)
            System.arraycopy(datas, 0, nd, 0, datas.length);
        CallRef ref = new CallRef(receiver, method, types, nd);
        if( ds != null) {
            for (int i=0; i<ds.length; i++) {
                ref.data(ds[i]);
            }
        }
        return ref.invoke(d);
    }
    /** 填充调用 */
    public Object fillAndInvoke( Object d, Object ...ds){
        // Like copyAndInvoke, but extra values go into the empty slots in order, whatever their
        // type.
        Object[] nd = new Object[types.length];
        if( datas != null)
            System.arraycopy(datas, 0, nd, 0, datas.length);
        CallRef ref = new CallRef(receiver, method, types, nd);
        if( ds != null) {
            for (int i=0; i<ds.length; i++) {
                ref.fill(ds[i]);
            }
        }
        return ref.invoke(d);
    }
}
