package com.web.socket.utils;

import android.util.Log;

public class LoggerUtils {

    /**
     * Not read anywhere in this class.
     */
    private final static int level = 5;

    private static String getLogInfo(String log) {
        // Index 4 skips getStackTrace, getLogInfo, the public wrapper and the tag overload,
        // landing on the caller. Calling getLogInfo from any other depth reports the wrong frame.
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
        // Goes through the debug overload, so verbose messages are logged at debug level and get a
        // second location header.
        d("VERBOSE", getLogInfo(info));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String info) {
        d("DEBUG", getLogInfo(info));
    }

    /**
     * The tag overloads add location info again, so one-argument calls carry two headers.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, getLogInfo(msg));
    }

    public static void i(String info) {
        i("INFO", getLogInfo(info));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, getLogInfo(msg));
    }

    public static void w(String info) {
        w("WARNING", getLogInfo(info));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, getLogInfo(msg));
    }

    public static void e(String info) {
        e("ERROR", getLogInfo(info));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, getLogInfo(msg));
    }

    public static void e(String info, Throwable tr) {
        if (tr == null) {
            e("ERROR", getLogInfo(info));
        } else {
            Log.e("ERROR", getLogInfo(info), tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (tr == null) {
            // Goes through the two-argument e, which wraps the message once more.
            e(tag, getLogInfo(msg));
        } else {
            Log.e(tag, getLogInfo(msg), tr);
        }
    }
}
