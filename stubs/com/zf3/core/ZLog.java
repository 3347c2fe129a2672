// Stand-in for the game framework's log (zf3): each level goes to android.util.Log.
package com.zf3.core;

import android.util.Log;

public class ZLog {
    public static void a(String tag, String message) {
        Log.d(tag, message);
    }

    public static void b(String tag, String message) {
        Log.e(tag, message);
    }

    public static void c(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void f(String tag, String message) {
        Log.w(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void j(String tag, String message) {
        Log.w(tag, message);
    }

    public static void k(String tag, String message) {
        Log.w(tag, message);
    }
}
