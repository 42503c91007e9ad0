package com.seltatra.hider.launcher;

import com.android.launcher3.ShortcutInfo;

import java.util.ArrayList;

public final class ClearStatusFilter implements ShortcutUpdater.ShortcutFilter {

    public final static ClearStatusFilter INSTANCE = new ClearStatusFilter();

    private ClearStatusFilter() {
    }


    @Override
    public final ArrayList filter(ArrayList t) {

        ArrayList<ShortcutInfo> shortcuts = (ArrayList) t;
        ShortcutHelper.access$3100(shortcuts);
        return shortcuts;
    }

}
