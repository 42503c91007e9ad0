/*
 * Thin wrappers over android.util.Log; the format variants run String.format but never throw on a
 * bad pattern.
 */
package com.seltatra.gaia.helper.utils;

import android.util.Log;

public final class GuestLog {

    private GuestLog() {
    }

    private static String format(String fmt, Object... args) {
        // With no args, fmt is logged untouched, so a message with a bare '%' appears as written.
        if (args == null || args.length == 0) return fmt;
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }

    public static void verbose(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void debug(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    /**
     * Same as debug; debugFormat below is the same too.
     */
    public static void debugf(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    public static void debugFormat(String tag, String fmt, Object... args) {
        debug(tag, fmt, args);
    }

    /**
     * Appends the string form of each part with no separator or formatting; a null part appears as
     * "null".
     */
    public static void debugConcat(String tag, Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(part);
        Log.d(tag, sb.toString());
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void infoFormat(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warnFormat(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void warnThrowable(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void errorFormat(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void errorThrowable(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void failFormat(String tag, String fmt, Object... args) {
        // Puts "FAIL " in front of the formatted message.
        Log.e(tag, "FAIL " + format(fmt, args));
    }

    public static void logException(String tag, Throwable e) {
        // Uses the throwable's toString as the message, or "null" when e is null.
        Log.e(tag, String.valueOf(e), e);
    }
}
