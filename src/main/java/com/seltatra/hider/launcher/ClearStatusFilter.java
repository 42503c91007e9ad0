/*
 * Singleton shortcut filter that clears install status on the given shortcuts through
 * ShortcutStatusHelper and returns that same list.
 */
package com.seltatra.hider.launcher;

import com.android.launcher3.ShortcutInfo;
import com.seltatra.hider.guest.ShortcutStatusHelper;

import java.util.ArrayList;

public final class ClearStatusFilter implements ShortcutUpdater.ShortcutFilter {

    public final static ClearStatusFilter INSTANCE = new ClearStatusFilter();

    private ClearStatusFilter() {
    }


    @Override
    public final ArrayList filter(ArrayList t) {

        // The raw list is treated as holding ShortcutInfo items and is changed in place.
        ArrayList<ShortcutInfo> shortcuts = t;
        ShortcutStatusHelper.clearInstallStatus(shortcuts);
        return shortcuts;
    }

}
