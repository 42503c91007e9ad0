/*
 * Launching this module opens lock password setup on the given launcher through LockScreenHelper.
 */
package com.seltatra.hider.modules.config;

import com.android.launcher3.Launcher;
import com.seltatra.hider.module.commons.ModuleEntry;
import com.seltatra.hider.support.LockScreenHelper;

/**
 * The settings module: its one setting is the lock password.
 */
public class SettingModule implements ModuleEntry {

    @Override
    public void onLaunch(Launcher launcher) {
        LockScreenHelper.startSetup(launcher);
    }
}
