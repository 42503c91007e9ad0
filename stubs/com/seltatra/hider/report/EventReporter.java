// Stand-in for the analytics service (not part of this project): it logs each event and does no more.
package com.seltatra.hider.report;

import android.content.Context;
import android.util.Log;

import base.commons.lib.util.LogTag;

public class EventReporter {

    private static final String TAG = LogTag.of(EventReporter.class);
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter get() {
        return INSTANCE;
    }

    public void reportInstall(Context context, String pkgName, boolean success) {
        Log.d(TAG, "install " + pkgName + " success=" + success);
    }

    public void reportUninstall(Context context, String pkgName, boolean success) {
        Log.d(TAG, "uninstall " + pkgName + " success=" + success);
    }
}
