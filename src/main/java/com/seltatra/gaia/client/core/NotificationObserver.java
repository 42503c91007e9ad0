/*
 * Checks the secure setting of enabled notification listeners for a component of this app's
 * package, using the context from GuestContextProvider.
 */
package com.seltatra.gaia.client.core;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.seltatra.gaia.client.GuestContextProvider;

/**
 * Tells whether the user gave the app notification-listener access.
 */
public class NotificationObserver {
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private static final NotificationObserver INSTANCE = new NotificationObserver();

    private NotificationObserver() {
    }

    public static NotificationObserver get() {
        return INSTANCE;
    }

    /**
     * The secure setting lists the granted listener components, separated by ':'.
     */
    public boolean isEnabled() {
        Context context = GuestContextProvider.get().getContext();
        // Null or empty when no listener has been granted, which counts as not enabled.
        String listeners = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (TextUtils.isEmpty(listeners)) {
            return false;
        }
        // For example, "a.b/a.b.L:c.d/c.d.M" splits into two flattened names, and the check is
        // true when a.b is this app's package. Entries that do not unflatten give null and are
        // skipped.
        for (String flattened : listeners.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(flattened);
            if (cn != null && context.getPackageName().equals(cn.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
