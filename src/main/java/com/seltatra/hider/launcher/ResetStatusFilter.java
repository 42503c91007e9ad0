/*
 * Singleton filter that sets the status of each given shortcut to zero, clearing all its status
 * flags, and returns that same list.
 */
package com.seltatra.hider.launcher;

import com.android.launcher3.ShortcutInfo;

import java.util.ArrayList;

public final class ResetStatusFilter implements ShortcutUpdater.ShortcutFilter {

    public final static ResetStatusFilter INSTANCE = new ResetStatusFilter();

    private ResetStatusFilter() {
    }

    @Override
    public final ArrayList filter(ArrayList t) {
        ArrayList<ShortcutInfo> shortcuts = t;
        for (ShortcutInfo shortcutInfo : shortcuts) {
            shortcutInfo.status = 0;
        }
        return shortcuts;
    }

}
