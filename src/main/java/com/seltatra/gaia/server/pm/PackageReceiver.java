/*
 * Logs each host package broadcast and forwards removals, fresh installs and replacements to
 * GuestActivityManager. It passes on the broadcast's uid, or -1 when that extra is absent,
 * together with the replacing flag.
 */
package com.seltatra.gaia.server.pm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.helper.utils.GuestLog;
import com.seltatra.gaia.server.am.GuestActivityManager;

/**
 * Hands the host's package changes on to the guests.
 */
public class PackageReceiver extends BroadcastReceiver {
    private static final String TAG = LogTag.of(PackageReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The package name is the scheme-specific part of the package: data URI.
        String pkg = intent.getData().getSchemeSpecificPart();
        String action = intent.getAction();
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        GuestLog.debug(TAG, "%s: %s uid=%d replacing=%s", action, pkg, uid, replacing);
        // A host update comes as REMOVED and ADDED, both replacing, then REPLACED: the guests get it
        // as REMOVED and ADDED once each; CHANGED (components switched on or off) is not handed on.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // Every removal is forwarded, whether replacing or not, along with whether the data
            // was removed.
            GuestActivityManager.getInstance().sendPackageRemoved(pkg, uid,
                    intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false), replacing);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
            // A fresh install reaches the guests as added with replacing false. The ADDED of an
            // update is dropped, so only the REPLACED that follows it reports the add.
            GuestActivityManager.getInstance().sendPackageAdded(pkg, uid, false);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            GuestActivityManager.getInstance().sendPackageAdded(pkg, uid, true);
        }
    }
}
