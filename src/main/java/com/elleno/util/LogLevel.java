/*
 * An exception that carries a log level, one of the LEVEL_ constants, and an optional wrapped
 * exception, both set through chainable setters. The message is fixed from the level at
 * construction, so level(int) does not change it.
 */
package com.elleno.util;

/**
 * 日志运行时定级
 */
public class LogLevel extends Exception {
    private static final long serialVersionUID = -4797464375945311797L;
    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_ERROR = 3;
    public static final int LEVEL_OTHER = 4;

    private int level;
    private Exception target;

    public LogLevel(int level) {
        super("[log@" + level + "]");
        this.level = level;
    }
    public LogLevel level(int level) {
        this.level = level;
        return this;
    }
    public int level() {
        return level;
    }

    public LogLevel target(Exception ex) {
        target = ex;
        return this;
    }
    /**
     * Hands out the target once and clears it.
     */
    public Exception target() {
        Exception gen = target;
        target = null;
        return gen;
    }

}
