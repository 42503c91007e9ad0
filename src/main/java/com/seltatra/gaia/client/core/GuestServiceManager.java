/*
 * Singleton that host stub services call from their own lifecycle methods. It starts host services
 * in a way the system allows from the background and counts the live stubs. It maps a bind on a
 * shell intent to the Binder the guest published through GuestActivityManager. It also turns a
 * fired pending intent back into a start of the guest service.
 */
package com.seltatra.gaia.client.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.helper.utils.GuestLog;
import com.seltatra.gaia.intent.ServiceShellRedirector;
import com.seltatra.gaia.server.am.GuestActivityManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Host side of the services: starts host services and answers the service stubs from the engine.
 */
public class GuestServiceManager {
    private static final String TAG = LogTag.of(GuestServiceManager.class);
    private static final GuestServiceManager INSTANCE = new GuestServiceManager();

    /**
     * A copy-on-write set, because stubs are added and removed from lifecycle callbacks while its
     * size is read for logging. Being a set, a repeated create is counted once.
     */
    private final Set<Service> liveStubs = new CopyOnWriteArraySet<>();

    private GuestServiceManager() {
    }

    public static GuestServiceManager get() {
        return INSTANCE;
    }

    /**
     * Both services started this way go foreground in onCreate, so from O on they are started as
     * foreground services, which is allowed while the app is in the background too.
     */
    public void startService(Context context, Intent intent) {
        GuestLog.debug(TAG, "startService: %s", intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The started service must call startForeground soon after this, or the system reports
            // an error for the app.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void onServiceCreate(Service service) {
        liveStubs.add(service);
        GuestLog.debug(TAG, "stub created: %s, live stubs: %d", service.getClass().getName(), liveStubs.size());
    }

    public void onServiceDestroy(Service service) {
        liveStubs.remove(service);
        GuestLog.debug(TAG, "stub destroyed: %s, live stubs: %d", service.getClass().getName(), liveStubs.size());
    }

    /**
     * Returns the Binder the guest published for the guest intent inside the shell intent, null
     * when there is none.
     */
    public IBinder onServiceBind(Intent intent) {
        // The guest intent and guest user travel in extras written by
        // ServiceShellRedirector.putGuest; a null intent is treated like one without a guest
        // intent.
        Intent guestIntent = intent == null ? null : ServiceShellRedirector.getGuestIntent(intent);
        if (guestIntent == null) {
            GuestLog.warnFormat(TAG, "bind without guest intent: %s", intent);
            return null;
        }
        // The guest user reads as 0 when the extra is missing.
        return GuestActivityManager.getInstance().peekService(guestIntent, ServiceShellRedirector.getVuserId(intent));
    }

    public void onServiceRebind(Intent intent) {
        GuestLog.debug(TAG, "rebind: %s", intent);
    }

    /**
     * A fired service pending intent (its uuid as action) starts the guest intent it holds. The stubs only stand
     * for guest services the engine runs, so the system does not restart them.
     */
    public int onServiceStartCommand(Intent intent, int flags, int startId) {
        GuestActivityManager am = GuestActivityManager.getInstance();
        // A null intent, or a lookup that gives null, starts nothing; the stub still returns
        // normally.
        Intent guest = intent == null ? null : am.getFiredGuestIntent(intent);
        if (guest != null) am.startGuestService(null, guest, ServiceShellRedirector.getVuserId(intent));
        // START_NOT_STICKY keeps the system from recreating the stub after its process is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * The Binder stays the one the guest published, so no rebind is needed.
     */
    public boolean onServiceUnbind(Intent intent) {
        // Returning false tells the system not to call onRebind when clients bind again.
        return false;
    }
}
