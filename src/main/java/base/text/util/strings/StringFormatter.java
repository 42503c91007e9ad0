/*
 * Small string helpers: wrappers for building and concatenating strings, plus a debug log that
 * appends an int to a message.
 */
package base.text.util.strings;

import android.util.Log;

public final class StringFormatter {

    private StringFormatter() {
    }

    public static StringBuilder builder(String initial) {
        return new StringBuilder(initial);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static void logDebug(StringBuilder msg, int value, String tag) {
        // Appends to the caller's own builder, so the value stays in it after the call.
        Log.d(tag, msg.append(value).toString());
    }
}
