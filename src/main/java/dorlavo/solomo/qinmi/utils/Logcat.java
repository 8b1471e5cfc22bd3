/*
 * Wraps Android logging so that each instance writes every message under one fixed tag, either a
 * class's fully qualified name or a given string, and can be silenced. Logging is on from
 * construction; after close() every method of that instance does nothing, and nothing turns it
 * back on.
 */
package dorlavo.solomo.qinmi.utils;

import android.util.Log;

/**
 * Logcat 封装
 */
public final class Logcat {

    private boolean debugable = true;

    private final String tag;

    public Logcat(Class<?> clss) {
        tag = clss.getName();
    }

    public Logcat(String name) {
        tag = name;
    }

    public void close() {
        debugable = false;
    }

    public void v(String str) {
        if (debugable) {
            Log.v(tag, str);
        }
    }

    public void i(String str) {
        if (debugable) {
            Log.i(tag, str);
        }
    }

    public void e(String str) {
        if (debugable) {
            Log.e(tag, str);
        }
    }

    public void d(String str) {
        if (debugable) {
            Log.d(tag, str);
        }
    }

    public void w(String str) {
        if (debugable) {
            Log.w(tag, str);
        }
    }

    public void wtf(String str) {
        if (debugable) {
            Log.wtf(tag, str);
        }
    }
}
