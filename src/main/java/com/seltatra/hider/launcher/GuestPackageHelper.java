/*
 * Starts a guest app's launcher activity through GuestActivityManager, after GuestAppService
 * confirms the package is an installed guest.
 */
package com.seltatra.hider.launcher;

import android.content.Intent;
import android.util.Log;

import base.commons.lib.util.LogTag;

import com.android.launcher3.Launcher;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.service.GuestAppService;

class GuestPackageHelper {

    private static final String TAG = LogTag.of(GuestPackageHelper.class);

    /**
     * Opens the launcher activity of an installed guest package; any other package opens nothing.
     */
    static void openGuest(Launcher launcher, String guestPackageName) {
        if (GuestAppService.get().getGuestApp(guestPackageName) == null) {
            Log.d(TAG, "not a guest package: " + guestPackageName);
            return;
        }
        // The intent names only the package and the main/launcher category, leaving the choice of
        // activity to GuestActivityManager.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(guestPackageName);
        int result = GuestActivityManager.getInstance().startActivity(intent, null, null, null, 0);
        // The start result is only logged; callers get nothing back.
        Log.d(TAG, "openGuest " + guestPackageName + " result " + result);
    }
}
