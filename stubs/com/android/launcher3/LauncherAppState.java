// Stand-in for the launcher host's process-wide state (Launcher3-style): holds the one LauncherModel.
package com.android.launcher3;

import android.content.Context;

public class LauncherAppState {

    private static LauncherAppState sInstance;

    private final LauncherModel mModel;

    private LauncherAppState() {
        mModel = new LauncherModel(this);
    }

    /**
     * Ignores context; Launcher3 builds its state from it.
     */
    public static synchronized LauncherAppState getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LauncherAppState();
        }
        return sInstance;
    }

    public LauncherModel getModel() {
        return mModel;
    }
}
