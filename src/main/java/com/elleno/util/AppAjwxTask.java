/*
 * Carries one asynchronous command through two runs of the same object. Off the main thread, run
 * asks the port to execute the method with this task. post then hands the result straight to an
 * AjwxPost receiver, or sends this task through TaskDispatcher.post, after which run on the main
 * looper calls the receiver's feedback method.
 */
package com.elleno.util;

import android.os.Looper;

import java.lang.reflect.Method;

/** 异步任务 */
public class AppAjwxTask implements AjwxTask {
    private Object result;
    private Object receiver;

    private AjwxPort port;
    private String feedback;
    private String method;
    private JsonModal data;

    /** 构造函数,监听任务和组件 */
    public AppAjwxTask(AjwxPort port, Object receiver,
        String feedback, String method, JsonModal data) {
        this.port = port;
        this.receiver = receiver;

        this.feedback = feedback;
        this.method = method;
        this.data = data;
    }

    /** 运行任务 */
    @Override
    public void run() {
        // The phase is chosen only by the current looper, so the request phase must start off the
        // main thread.
        boolean mainLooper = Looper.myLooper() == Looper.getMainLooper();

        if (mainLooper) { // 反馈消息
            try {
                Object[] args = { this.result };
                Class<?> clazz = this.receiver.getClass();
                // getDeclaredMethod finds only a method declared on the receiver's own class that
                // takes one Object parameter; inherited methods are not found.
                Method method = clazz.getDeclaredMethod(this.feedback,
                        Object.class);
                method.setAccessible(true);
                method.invoke(this.receiver, args);
            } catch (NoSuchMethodException e) {
                Logger.t("AppAjwxTask", this.feedback + " not found");
            } catch (Exception e) {
                Logger.t("AppAjwxTask", "invoke method error", e);
            }
        } else { // 发送请求
            Object result = this.port.runAjwxObj(this.method, this.data, this);
            // A port that returns this task itself is expected to call post later.
            if (result != this) { // 非异步调用
                post(result);
            }
        }
    }

    /** 提交结果 */
    @Override
    public void post(Object result) {
        this.result = result;
        if (this.receiver == null) { // 无监听者
            return;
        }
        // An AjwxPost receiver gets the result on the calling thread, skipping the main-looper
        // step.
        if (this.receiver instanceof AjwxPost) {
            AjwxPost ajwxPro = (AjwxPost) this.receiver;
            ajwxPro.post(result);
        } else {
            TaskDispatcher.post(this);
        }
    }
}
