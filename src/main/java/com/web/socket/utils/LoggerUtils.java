/*
 * Wraps android.util.Log so that each message is prefixed with the calling class, method, file and
 * line, read from the current thread's stack. Every public method except v(tag, msg) routes its
 * text through getLogInfo. The one-argument forms use a fixed tag per level, such as "ERROR".
 * Because the stack index is fixed, getLogInfo reports the right caller only when it is called
 * directly from one of these public methods.
 */
package com.web.socket.utils;

import android.util.Log;

public class LoggerUtils {

    private final static int level = 5;

    private static String getLogInfo(String log) {
        // On Android, index 4 skips the VM's and Thread's getStackTrace, getLogInfo and the public
        // method that calls it, landing on that method's caller. Calling getLogInfo from any other
        // depth reports the wrong frame.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];

        StringBuilder str = new StringBuilder();

        String file = stackTraceElement.getFileName();
        String className = stackTraceElement.getClassName();//Foo
        String methodName = stackTraceElement.getMethodName();//onCreate
        int lineNum = stackTraceElement.getLineNumber();

        str.append("\n \t at ")
                .append(className).append(".").append(methodName)
                .append("(").append(file).append(":").append(lineNum).append(")")
                .append("\n \t ").append(log)
                .append("\n");

        return str.toString();
    }

    public static void v(String info) {
        Log.v("VERBOSE", getLogInfo(info));
    }

    /**
     * Unlike the other two-argument methods, this passes msg to Log.v unchanged, with no caller
     * prefix.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String info) {
        Log.d("DEBUG", getLogInfo(info));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, getLogInfo(msg));
    }

    public static void i(String info) {
        Log.i("INFO", getLogInfo(info));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, getLogInfo(msg));
    }

    public static void w(String info) {
        Log.w("WARNING", getLogInfo(info));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, getLogInfo(msg));
    }

    public static void e(String info) {
        Log.e("ERROR", getLogInfo(info));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, getLogInfo(msg));
    }

    public static void e(String info, Throwable tr) {
        // A null throwable goes to the two-argument Log.e; otherwise the throwable is passed along
        // so Log prints its stack trace.
        if (tr == null) {
            Log.e("ERROR", getLogInfo(info));
        } else {
            Log.e("ERROR", getLogInfo(info), tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (tr == null) {
            Log.e(tag, getLogInfo(msg));
        } else {
            Log.e(tag, getLogInfo(msg), tr);
        }
    }
}
