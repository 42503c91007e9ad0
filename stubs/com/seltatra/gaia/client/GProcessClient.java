// Stand-in for the engine's connection to its process supervisor: keeps the supervisor listeners and tells them on reconnect.
package com.seltatra.gaia.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GProcessClient {
    private static final GProcessClient INSTANCE = new GProcessClient();
    private final List<SupervisorListener> listeners = new CopyOnWriteArrayList<>();

    public static GProcessClient get() {
        return INSTANCE;
    }

    public void registerSupervisorListener(SupervisorListener listener) {
        listeners.add(listener);
    }

    public void reconnect() {
        for (SupervisorListener listener : listeners) {
            listener.onReconnected();
        }
    }

    public interface SupervisorListener {
        void onReconnected();

        void onDisconnected();
    }
}
