/*
 * A delayed task that, after TaskDelayed's optional sleep, calls a named method by reflection on
 * the thread running it and keeps the return value for value(). The receiver and method must be
 * set, by constructor or chained setters, before run. A Class receiver means a static call.
 */
package com.elleno.util;

/**
 * call method reflex
 */
public class TaskCallRef extends TaskDelayed {
    private Object receiver;
    private String  method;
    private Class<?>[]  types;
    private Object[]    datas;
    private Object      value;

    public TaskCallRef(Object receiver, String method, Class<?>[] types, Object[] datas) {
        this.receiver = receiver;
        this.method   = method;
        this.types    = types;
        this.datas    = datas;
    }

    public TaskCallRef(Object receiver, String method) {
        this.receiver = receiver;
        this.method   = method;
    }

    public TaskCallRef(long delay) {
        super(delay);
    }

    public TaskCallRef() {
    }

    @Override
    public void onAfter() {
        try { // 当前线程
            if (receiver instanceof Class) {
                // getDeclaredMethod finds only methods declared on the class itself. Null types
                // and datas mean a method with no parameters, called with no arguments.
                value = ((Class) receiver).getDeclaredMethod(method, types)
                        .invoke(null, datas);
            } else {
                value = receiver.getClass().getDeclaredMethod(method, types)
                        .invoke(receiver, datas);
            }
        } catch (NoSuchMethodException e) {
            // On failure, value keeps whatever the last successful call left, or null if there was
            // none.
            Logger.t("TaskReflex", method + " not found");
        } catch (Exception e) {
            Logger.t("TaskReflex", "invoke method error", e);
        }
    }

    public TaskCallRef receiver(Object receiver) {
        this.receiver = receiver;
        return this;
    }
    public TaskCallRef method(String method) {
        this.method = method;
        return this;
    }
    public TaskCallRef types(Class<?>[] types) {
        this.types = types;
        return this;
    }
    public TaskCallRef datas(Object[] datas) {
        this.datas = datas;
        return this;
    }
    public Object value() {
        return value;
    }
}
