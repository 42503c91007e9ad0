/*
 * Reports that a negative screen exists in every case, and when the launcher asks to add it,
 * attaches the shared NegativeScreenManager to that launcher.
 */
package com.seltatra.hider.launcher;

import com.android.launcher3.Launcher;
import com.android.launcher3.extension.NegativeScreenExtension;
import com.seltatra.hider.negativescreen.NegativeScreenManager;

public class NegativeScreenExtensionImpl implements NegativeScreenExtension {

    @Override
    public void addNegativeScreen(Launcher launcher) {
        NegativeScreenManager.getInstance().attach(launcher);
    }

    @Override
    public boolean existsNegativeScreen() {
        return true;
    }

}
