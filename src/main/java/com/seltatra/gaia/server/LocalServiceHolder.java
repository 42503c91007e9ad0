/*
 * Ties a named engine service's published lifetime to one object: construction publishes it with
 * GuestServiceStarter, and release unpublishes it and runs the onRelease hook.
 */
package com.seltatra.gaia.server;

import android.os.IBinder;

/** An engine service living in this process, published by name with GuestServiceStarter until released. */
public class LocalServiceHolder implements ServiceOrchestrator {
    private final String name;
    private final Runnable onRelease;
    private boolean released;

    public LocalServiceHolder(String name, IBinder service, Runnable onRelease) {
        this.name = name;
        this.onRelease = onRelease;
        if (service != null) GuestServiceStarter.publish(name, service);
    }

    @Override
    public void release() {
        // Only the first release gets past this check; unpublishing and the hook run outside the
        // lock, so the hook never runs while this monitor is held and runs at most once.
        synchronized (this) {
            if (released) return;
            released = true;
        }
        GuestServiceStarter.unpublish(name);
        if (onRelease != null) onRelease.run();
    }
}
