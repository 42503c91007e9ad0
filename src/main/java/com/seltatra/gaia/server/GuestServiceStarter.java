/*
 * Process-wide registry of engine Binder services by name: LocalServiceHolder publishes into it on
 * construction and unpublishes on release, and getLocalService reads it. Every access goes through
 * the services map's monitor, so calls may come from any thread.
 */
package com.seltatra.gaia.server;

import android.os.IBinder;
import android.util.ArrayMap;

/** Keeps the engine's local services by name; releasing it drops them all. */
public final class GuestServiceStarter {
    private static final ArrayMap<String, IBinder> services = new ArrayMap<>();
    /**
     * This holder publishes nothing, since its service is null, and releasing it runs clear, which
     * empties every entry.
     */
    private static final LocalServiceHolder holder = new LocalServiceHolder("starter", null, GuestServiceStarter::clear);

    private GuestServiceStarter() {
    }

    public static ServiceOrchestrator getService() {
        return holder;
    }

    public static IBinder getLocalService(String name) {
        synchronized (services) {
            return services.get(name);
        }
    }

    static void publish(String name, IBinder service) {
        synchronized (services) {
            services.put(name, service);
        }
    }

    static void unpublish(String name) {
        synchronized (services) {
            services.remove(name);
        }
    }

    private static void clear() {
        synchronized (services) {
            services.clear();
        }
    }
}
