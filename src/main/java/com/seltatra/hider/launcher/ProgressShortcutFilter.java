/*
 * Shortcut filter that writes one fixed progress value into each given shortcut through
 * ShortcutStatusHelper and returns the same list; progressShortcutsAsync uses it.
 */
package com.seltatra.hider.launcher;

import com.android.launcher3.ShortcutInfo;
import com.seltatra.hider.guest.ShortcutStatusHelper;

import java.util.ArrayList;

public final class ProgressShortcutFilter implements ShortcutUpdater.ShortcutFilter {

    /**
     * Fixed at construction, so one filter applies the same value to all shortcuts it sees.
     */
    public final int progress;

    public ProgressShortcutFilter(int progress) {
        this.progress = progress;
    }

    @Override
    public final ArrayList filter(ArrayList t) {
        ArrayList<ShortcutInfo> shortcuts = t;
        for (ShortcutInfo shortcutInfo : shortcuts) {
            ShortcutStatusHelper.setProgress(shortcutInfo, progress);
        }
        return shortcuts;
    }


}
