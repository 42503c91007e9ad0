// Stand-in for the launcher host's badge record: the notification count shown on a package's icon.
package com.android.launcher3.badge;

import com.android.launcher3.util.PackageUserKey;

public class BadgeInfo {

    private final PackageUserKey mPackageUserKey;
    private final int mCount;

    public BadgeInfo(PackageUserKey key, int count) {
        mPackageUserKey = key;
        mCount = count;
    }

    /**
     * Uncapped here; Launcher3 caps it at 999.
     */
    public int getNotificationCount() {
        return mCount;
    }
}
