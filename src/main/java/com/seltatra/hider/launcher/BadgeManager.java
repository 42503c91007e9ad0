/*
 * Receives badge updates from ClientManager, keeps the latest count per guest package, and asks
 * the launcher to refresh its badges. It answers badge lookups only for keys whose package is a
 * guest component package.
 */
package com.seltatra.hider.launcher;

import com.android.launcher3.Launcher;
import com.android.launcher3.badge.BadgeInfo;
import com.android.launcher3.util.PackageUserKey;
import com.seltatra.gaia.client.service.ClientManager;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.hider.helper.GuestPkgNames;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the guests' badge counts, by guest package, and has the launcher show them.
 */
class BadgeManager implements ClientManager.BadgerChangeListener {

    private final Launcher launcher;
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    BadgeManager(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onBadgerChanged(List<BadgerInfo> infos) {
        for (BadgerInfo info : infos) {
            // A later report for a package overwrites its earlier count; packages missing from a
            // report keep their old count.
            counts.put(info.packageName, info.badgerCount);
        }
        launcher.refreshBadges();
    }

    BadgeInfo getBadgeInfo(PackageUserKey key) {
        if (key == null || !GuestPkgNames.isGuestComponentPkg(key.mPackageName)) return null;
        Integer count = counts.get(GuestPkgNames.toGuestPkg(key.mPackageName));
        // No count, or a count of zero or less, shows no badge.
        return count == null || count <= 0 ? null : new BadgeInfo(key, count);
    }
}
