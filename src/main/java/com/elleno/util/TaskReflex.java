/*
 * A delayed task that calls a named method by reflection after TaskDelayed's optional sleep, on
 * the thread running it, and discards the result. A Class receiver means a static method;
 * otherwise the method is looked up on the receiver's runtime class.
 */
package com.elleno.util;

/**
 * invoke method reflex
 */
public class TaskReflex extends TaskDelayed {
    private Object receiver;
    private String  method;
    private Class<?>[]  types;
    private Object[]    datas;
    private boolean  recursive;

    public TaskReflex(Object receiver, String method, Class<?>[] types, Object[] datas) {
        this.receiver = receiver;
        this.method   = method;
        this.types    = types;
        this.datas    = datas;
    }

    public TaskReflex(Object receiver, String method) {
        this.receiver = receiver;
        this.method   = method;
    }

    public TaskReflex(long delay) {
        super(delay);
    }

    public TaskReflex() {
    }

    @Override
    public void onAfter() {
        try { // 当前线程
            if (receiver instanceof Class) {
                // Without recursive, the lookup sees every method declared on the class itself,
                // whatever its access, but none inherited. With recursive, it sees public methods,
                // including inherited ones. setAccessible lets private declared methods be called.
                java.lang.reflect.Method m = recursive ? ((Class) receiver).getMethod(method, types)
                        : ((Class) receiver).getDeclaredMethod(method, types);
                m.setAccessible(true);
                m.invoke(null, datas);
            } else {
                java.lang.reflect.Method m = recursive ? receiver.getClass().getMethod(method, types)
                        : receiver.getClass().getDeclaredMethod(method, types);
                m.setAccessible(true);
                m.invoke(receiver, datas);
            } // getMethod 只能是 public
        } catch (NoSuchMethodException e) {
            // Failures are logged and swallowed, so a caller cannot tell a missed call from a
            // successful one.
            Logger.t("TaskReflex", method + " not found", Logger.LEVEL_WARN);
        } catch (Exception e) {
            Logger.t("TaskReflex", "invoke method error", e);
        }
    }

    public TaskReflex receiver(Object receiver) {
        this.receiver = receiver;
        return this;
    }
    public TaskReflex method(String method) {
        this.method = method;
        return this;
    }
    public TaskReflex types(Class<?>[] types) {
        this.types = types;
        return this;
    }
    public TaskReflex datas(Object[] datas) {
        this.datas = datas;
        return this;
    }
    public TaskReflex recursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }
}
