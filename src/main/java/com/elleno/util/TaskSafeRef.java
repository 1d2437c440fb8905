/*
 * Runs a reflective loop between a worker thread and the main thread. TaskSafeUi calls
 * onBackground off the main thread and onForeground on it, and each hook invokes one named method
 * on receiver. A hook's result decides whether the task is handed to the other thread. An Object[]
 * result becomes the arguments of the opposite method, so data passes back and forth through
 * fgDatas and bgDatas until a method stops the loop.
 */
package com.elleno.util;

/**
 * Safe Ui Task Reflex Method on Background/Foreground
 */
public class TaskSafeRef extends TaskSafeUi {
    private Object receiver;

    private String bgMethod;
    private Class<?>[] bgTypes;
    private Object[] bgDatas; //when ret == Object[] then fgDatas = ret

    private String fgMethod;
    private Class<?>[] fgTypes;
    private Object[] fgDatas; //when ret == Object[] then bgDatas = ret

    public TaskSafeRef(Object receiver, String bgMethod, Class<?>[] bgTypes, Object[] bgDatas, String fgMethod, Class<?>[] fgTypes) {
        this.receiver = receiver;
        this.bgMethod = bgMethod;
        this.bgTypes = bgTypes;
        this.bgDatas = bgDatas;
        this.fgMethod = fgMethod;
        this.fgTypes = fgTypes;
    }

    public TaskSafeRef(Object receiver, String bgMethod, String fgMethod) {
        this.receiver = receiver;
        this.bgMethod = bgMethod;
        this.fgMethod = fgMethod;
    }

    public TaskSafeRef(long delay) {
        super(delay);
    }

    public TaskSafeRef() {
    }

    @Override
    public boolean onBackground() {
        try { // 当前线程
            Object ret;
            if (receiver instanceof Class) {
                ret = ((Class) receiver).getDeclaredMethod(bgMethod, bgTypes)
                        .invoke(null, bgDatas);
            } else {
                ret = receiver.getClass().getDeclaredMethod(bgMethod, bgTypes)
                        .invoke(receiver, bgDatas);
            }
            // A Boolean result is the continue flag itself. An Object[] is handed to the
            // foreground method and continues the loop. A null result, as from a void method, or
            // any other value stops it.
            if (ret instanceof Boolean) return (Boolean) ret;
            if (ret instanceof Object[]) {
                fgDatas = (Object[]) ret;
                return true;
            }
        } catch (NoSuchMethodException e) {
            // A missing method or any invocation error also returns false, so the loop ends
            // instead of repeating.
            Logger.t("TaskSafeRef", bgMethod + " not found", Logger.LEVEL_WARN);
        } catch (Exception e) {
            Logger.t("TaskSafeRef", "invoke method error", e);
        }
        return false;
    }

    @Override
    public boolean onForeground() {
        try { // 当前线程
            Object ret;
            if (receiver instanceof Class) {
                ret = ((Class) receiver).getDeclaredMethod(fgMethod, fgTypes)
                        .invoke(null, fgDatas);
            } else {
                ret = receiver.getClass().getDeclaredMethod(fgMethod, fgTypes)
                        .invoke(receiver, fgDatas);
            }
            // For example, a background method returning new Object[]{list} makes the foreground
            // method run with list as its only argument. If that returns true, the task is pushed
            // to the pool and the background method runs again with the earlier bgDatas.
            if (ret instanceof Boolean) return (Boolean) ret;
            if (ret instanceof Object[]) {
                bgDatas = (Object[]) ret;
                return true;
            }
        } catch (NoSuchMethodException e) {
            Logger.t("TaskSafeRef", fgMethod + " not found", Logger.LEVEL_WARN);
        } catch (Exception e) {
            Logger.t("TaskSafeRef", "invoke method error", e);
        }
        return false;
    }

    public TaskSafeRef receiver(Object receiver) {
        this.receiver = receiver;
        return this;
    }

    public TaskSafeRef bgMethod(String method) {
        bgMethod = method;
        return this;
    }
    public TaskSafeRef bgTypes(Class<?>[] types) {
        bgTypes = types;
        return this;
    }
    public TaskSafeRef bgDatas(Object[] datas) {
        bgDatas = datas;
        return this;
    }

    public TaskSafeRef fgMethod(String method) {
        fgMethod = method;
        return this;
    }
    public TaskSafeRef fgTypes(Class<?>[] types) {
        fgTypes = types;
        return this;
    }
    public TaskSafeRef fgDatas(Object[] datas) {
        fgDatas = datas;
        return this;
    }
}
