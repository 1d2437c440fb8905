/*
 * Routes named commands to handler objects by reflection. Handlers are registered in a static name
 * map or as a single core object. runAjwxObj resolves a command such as "user.login" to the object
 * registered as "user" and its public method login. Otherwise it uses the core, or in the module
 * variant the module's object first. runAjwxTask either calls an AjwxPort at once or, for
 * "feedback@method" commands, queues an AppAjwxTask on TaskDispatcher and returns null.
 */
package com.elleno.util;

import java.lang.reflect.Method;
import java.util.HashMap;

/** 异步任务工具 */
public class AjwxUtil {
    /** 异步分隔符 */
    public static final char ASYN_DELIM = '@';

    /** 任务的核心 */
    private static HashMap<String, Object> AJWX_OBJS;
    private static Object AJWX_CORE;

    /** 重置工具 */
    @SuppressWarnings("unused")
    public static void release() {
        // After clearing, lookups find no object, and runAjwxObj throws NoSuchMethodException.
        AJWX_CORE = null;
        AJWX_OBJS = null;
    }

    /** 注册任务对象 */
    @SuppressWarnings("unused")
    public static void regAjwxObj(String field, Object value) {
        if (AJWX_OBJS == null) {
            AJWX_OBJS = new HashMap<>();
        }
        AJWX_OBJS.put(field, value);
    }

    /** 单一任务核心 */
    @SuppressWarnings("unused")
    public static void regAjwxCore(Object value) {
        AJWX_CORE = value;
    }

    /** 运行任务对象方法 */
    public static Object runAjwxObj(Class<?> mainCls, Object clsObj, String method,
    JsonModal modal, AjwxTask task, String module) throws Exception {
        Object mthObj = null; // 任务对象
        Method MTH = null; // 要调用的方法

        // The check is dot > 0 so that a leading dot is not treated as an object name; when the
        // named object is not registered, the method part is still tried on the fallback object.
        int dot = method.indexOf('.');
        if (dot > 0) { // 对象名.方法名
            if (AJWX_OBJS != null) {
                String mthName = method.substring(0, dot);
                mthObj = AJWX_OBJS.get(mthName);
            }
            method = method.substring(dot + 1);
        }

        // 通过模块指定任务核心
        if (mthObj == null) {
            // The module's registered object wins over the core, and a missing module entry also
            // falls back to the core.
            mthObj = AJWX_OBJS != null ? AJWX_OBJS.get(module) : AJWX_CORE;
            if (mthObj == null) mthObj = AJWX_CORE;
        }
        if (mthObj != null) {
            // getMethod matches public methods with exactly these parameter types. So with mainCls
            // null, the handler's first parameter must be clsObj's runtime class, and clsObj must
            // not be null.
            MTH = mthObj.getClass().getMethod(method,
                              mainCls == null ? clsObj.getClass() :
                                mainCls, JsonModal.class, AjwxTask.class);
        }

        if (MTH == null) {
            throw new NoSuchMethodException("method not found");
        }

        return MTH.invoke(mthObj, clsObj, modal, task);
    }

    /** 运行任务对象方法 */
    public static Object runAjwxObj(Class<?> mainCls, Object clsObj,
    String method, JsonModal modal, AjwxTask task) throws Exception {
        Object mthObj = null; // 任务对象
        Method MTH = null; // 要调用的方法

        int dot = method.indexOf('.');
        if (dot > 0) { // 对象名.方法名
            if (AJWX_OBJS != null) {
                String mthName = method.substring(0, dot);
                mthObj = AJWX_OBJS.get(mthName);
            }
            method = method.substring(dot + 1);
        }

        // 默认任务核心
        if (mthObj == null) mthObj = AJWX_CORE;
        if (mthObj != null) {
            MTH = mthObj.getClass().getMethod(method,
                              mainCls == null ? clsObj.getClass() :
                                mainCls, JsonModal.class, AjwxTask.class);
        }

        if (MTH == null) {
            throw new NoSuchMethodException("method not found");
        }

        return MTH.invoke(mthObj, clsObj, modal, task);
    }

    /** 运行组件任务请求 */
    @SuppressWarnings("unused")
    public static Object runAjwxTask(AjwxPort port,
        String method, JsonModal modal, Object reason) {
        if (port == null) {
            Logger.t("AjwxUtil", "ajwx port is null", Logger.LEVEL_WARN);
            return null; // 没有分配
        }

        // Only the first '@' splits; for "onDone@load" the port later runs load, and the result
        // goes to a method named onDone on reason.
        int assign = method.indexOf(ASYN_DELIM);
        if (assign == -1) { // 同步调用
            return port.runAjwxObj(method, modal, null);
        }
        // 异步执行,不阻塞调用(反馈名@方法名)
        String fields = method.substring(0, assign);
        method = method.substring(assign + 1);
        AppAjwxTask desc = new AppAjwxTask(port, reason, fields, method, modal);
        TaskDispatcher.push(desc);
        return null;
    }
}
