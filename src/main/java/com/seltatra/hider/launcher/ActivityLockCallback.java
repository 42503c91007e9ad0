/*
 * Keeps activities behind the app lock. onResume sends the user to password setup when no password
 * exists. When the activity is not unlocked, it shows the lock screen. Otherwise it tries a silent
 * pass. onPause forwards to LockManager.onPause. onStart and onStop do nothing and return false.
 */
package com.seltatra.hider.launcher;

import android.app.Activity;
import android.util.Log;

import base.commons.lib.util.LogTag;
import base.text.util.strings.StringFormatter;

import com.seltatra.commons.ui.ActivityInterceptor;
import com.seltatra.hider.support.LockManager;
import com.seltatra.hider.support.LockScreenHelper;

public class ActivityLockCallback implements ActivityInterceptor {

    private static final String TAG = LogTag.of(ActivityLockCallback.class);

    @Override
    public boolean onStart(Activity activity) {

        return false;
    }

    @Override
    public boolean onResume(Activity activity) {
        Log.d(TAG, StringFormatter.builder("onresume ").append(LockManager.getInstance().isUnlocked(activity)).toString());

        // Setup is checked before the unlock state, so while no password is set the lock screen is
        // never shown.
        if (!LockScreenHelper.isPasswordSet()) {
            LockScreenHelper.startSetup(activity);
            return true;
        }

        if (!LockManager.getInstance().isUnlocked(activity)) {
            LockManager.getInstance().showLock(activity, false);
            return true;
        }

        // Reached only when a password exists and the activity is unlocked; a successful silent
        // pass makes onResume return false, a failed one returns true.
        boolean silentPass = LockManager.getInstance().trySilentPass(activity);
        Log.d(TAG, "silentPass: " + silentPass);

        // silentPass nothing to do
        return !silentPass;
    }


    @Override
    public boolean onStop(Activity activity) {

        return false;
    }

    @Override
    public boolean onPause(Activity activity) {

        // Always returns false after notifying the lock manager.
        LockManager.getInstance().onPause(activity);
        return false;
    }


}
