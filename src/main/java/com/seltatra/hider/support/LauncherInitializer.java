/*
 * Forces creation of the launcher's LauncherAppState and its model by fetching both, then logs
 * them.
 */
package com.seltatra.hider.support;

import android.util.Log;

import base.commons.lib.util.LogTag;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherAppState;

public class LauncherInitializer {

    private static final String TAG = LogTag.of(LauncherInitializer.class);

    /**
     * Makes sure the launcher's app state and model exist before the loader reads them off the UI
     * thread.
     */
    public static void init(Launcher launcher) {
        LauncherAppState app = LauncherAppState.getInstance(launcher);
        // Calling getModel inside the log is what touches the model; without this line only the
        // app state would be fetched.
        Log.d(TAG, "init " + launcher + " model " + app.getModel());
    }
}
