/*
 * Static only and not instantiable; the plain forms pass a null message on as the text "null"
 * through String.valueOf.
 */
package com.talbetro.log;

/**
 * The library's log calls, written to logcat through android.util.Log. The format forms build
 * the message with String.format.
 */
public final class Log {

    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(message), throwable);
    }

    /**
     * Calling e(tag, msg, someThrowable) binds to the Throwable form, not this varargs one,
     * because Java tries fixed-arity methods first; a malformed format throws from String.format.
     */
    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, String.format(format, args));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, String.format(format, args));
    }
}
