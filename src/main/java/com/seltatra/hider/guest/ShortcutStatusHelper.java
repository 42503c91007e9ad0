/*
 * Sets and clears two install flags on launcher ShortcutInfo objects and stores install progress.
 */
package com.seltatra.hider.guest;

import com.android.launcher3.ShortcutInfo;

import java.util.ArrayList;

/**
 * Install status and progress of guest shortcuts, kept on the ShortcutInfo the launcher shows.
 */
public final class ShortcutStatusHelper {

    private static final int INSTALL_FLAGS = ShortcutInfo.FLAG_AUTOINSTALL_ICON | ShortcutInfo.FLAG_INSTALL_SESSION_ACTIVE;

    private ShortcutStatusHelper() {
    }

    public static void setProgress(ShortcutInfo shortcutInfo, int progress) {
        // Both flags are OR'd in alongside the progress; other status bits are kept.
        shortcutInfo.status |= INSTALL_FLAGS;
        shortcutInfo.setInstallProgress(progress);
    }

    public static void clearInstallStatus(ArrayList<ShortcutInfo> shortcuts) {
        for (ShortcutInfo shortcutInfo : shortcuts) {
            // Clears only these two flags, leaving other status bits set as they were.
            shortcutInfo.status &= ~INSTALL_FLAGS;
        }
    }
}
