/*
 * Lets one thread wait for a value that another thread hands over through post. post stores the
 * value and then counts the latch down, while await blocks until the count reaches zero.
 * CountDownLatch makes writes made before countDown visible once await returns, so result reads
 * the posted value without further locking.
 */
package com.elleno.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 异步任务锁及结果 */
public class AjwxLatch implements AjwxPost {
    private CountDownLatch latch;
    private Object result;

    /** 构造函数 */
    public AjwxLatch(CountDownLatch latch) {
        this.latch = latch;
    }
    /** 构造函数 */
    public AjwxLatch(int count) {
        this.latch = new CountDownLatch(count);
    }
    /** 构造函数 */
    public AjwxLatch() {
        this.latch = new CountDownLatch(1);
    }

    /** 提供结果并释放 */
    @Override
    public void post(Object value) {
        this.result = value;
        // With a count above one, result holds whichever value was posted last.
        this.latch.countDown();
    }

    /** 等待返回 */
    public boolean await() {
        try {
            this.latch.await();
            return true;
        } catch (Exception e) {
            // Returns false when the wait ends by exception, such as an interrupt.
            Logger.t("AjwxLatch", "ajwx await error", e);
        }
        return false;
    }

    /** 等待返回 */
    public boolean await(long timeout, TimeUnit unit) {
        try {
            return this.latch.await(timeout, unit);
        } catch (Exception e) {
            Logger.t("AjwxLatch", "ajwx await error", e);
        }
        return false;
    }

    /** 替换计数器 */
    public AjwxLatch latch(CountDownLatch latch) {
        this.latch = latch;
        return this;
    }

    /** 替换计数器 */
    public AjwxLatch latch(int count) {
        this.latch = new CountDownLatch(count);
        return this;
    }

    /** 获取值 */
    public Object result() {
        return this.result;
    }
}
