/*
 * A module the launcher starts by calling onLaunch with itself.
 */
package com.seltatra.hider.module.commons;

import com.android.launcher3.Launcher;

public interface ModuleEntry {

    void onLaunch(Launcher launcher);
}
