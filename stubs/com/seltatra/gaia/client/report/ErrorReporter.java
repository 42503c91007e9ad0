// Stand-in for the crash reporter service (not part of this project): it logs each report and does no more.
package com.seltatra.gaia.client.report;

import android.os.Bundle;
import android.util.Log;

public final class ErrorReporter {

    private static final String TAG = "ErrorReporter";
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter get() {
        return INSTANCE;
    }

    public void report(Throwable e, String type, Bundle extra) {
        Log.e(TAG, "report " + type + " " + extra, e);
    }

    public void report(Throwable e, String a, String b, String where, Bundle extra) {
        Log.e(TAG, "report " + a + " " + b + " at " + where + " " + extra, e);
    }
}
