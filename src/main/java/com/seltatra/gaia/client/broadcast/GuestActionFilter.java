/*
 * Decides whether a broadcast action belongs to a fixed set of system actions.
 */
package com.seltatra.gaia.client.broadcast;

import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Broadcasts only the system may send. */
public final class GuestActionFilter {
    private static final Set<String> PROTECTED = new HashSet<>(Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_SHUTDOWN, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_USER_PRESENT, Intent.ACTION_TIME_TICK, Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_LOCALE_CHANGED,
            Intent.ACTION_AIRPLANE_MODE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED));

    private GuestActionFilter() {
    }

    public static boolean isProtectedBroadcast(String action) {
        // A null action is never protected; otherwise membership in the set decides, so
        // ACTION_SCREEN_ON gives true.
        return action != null && PROTECTED.contains(action);
    }
}
