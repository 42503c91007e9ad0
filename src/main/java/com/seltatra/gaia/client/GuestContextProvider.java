/*
 * Process-wide holder of the host context, plus one engine setting kept in a private preferences
 * file. init must run before any other method, because every other method uses the stored context.
 */
package com.seltatra.gaia.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the host application's context for the engine.
 */
public final class GuestContextProvider {

    private static final GuestContextProvider INSTANCE = new GuestContextProvider();
    private static final String PREFS = "gaia_settings";
    private static final String KEY_ASK_OBSERVER = "ask_notification_observer";
    private volatile Context context;

    private GuestContextProvider() {
    }

    public static GuestContextProvider get() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context when there is one, so passing an Activity does not keep
        // that Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return context.getApplicationContext();
    }

    public String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean shouldAskNotificationObserver() {
        // Defaults to true, so the user is asked until false has been saved.
        return prefs().getBoolean(KEY_ASK_OBSERVER, true);
    }

    public void setAskNotificationObserver(boolean ask) {
        // apply saves in the background; later reads in this process see the new value at once.
        prefs().edit().putBoolean(KEY_ASK_OBSERVER, ask).apply();
    }
}
