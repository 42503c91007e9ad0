/*
 * Singleton that wraps a plain badge listener in a Binder callback stub and registers that stub
 * with GuestActivityManager as the guest client.
 */
package com.seltatra.gaia.client.service;

import com.seltatra.gaia.client.GuestClientCallback;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.am.GuestActivityManager;

import java.util.List;

/**
 * The host's client of the engine: receives the guests' badge changes.
 */
public class ClientManager {

    private static final ClientManager INSTANCE = new ClientManager();

    public interface BadgerChangeListener {
        void onBadgerChanged(List<BadgerInfo> infos);
    }

    public static ClientManager get() {
        return INSTANCE;
    }

    public void setBadgerChangeListener(BadgerChangeListener listener) {
        // Each call builds a new stub; the listener runs on whichever thread invokes the stub, so
        // it cannot assume the main thread.
        GuestClientCallback.GuestClientCallbackStub callback = new GuestClientCallback.GuestClientCallbackStub() {
            @Override
            public void onBadgerChanged(List<BadgerInfo> infos) {
                listener.onBadgerChanged(infos);
            }
        };
        GuestActivityManager.getInstance().setGuestClient(callback.asBinder());
    }
}
