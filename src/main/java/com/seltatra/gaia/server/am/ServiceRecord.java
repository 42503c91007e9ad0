/*
 * Holds the state of one guest service: its component info, the vpid whose process alone may host
 * it, its intent bindings and client connections, and its start and foreground bookkeeping.
 * Because it extends Binder, the record itself can be passed as the token. Bindings are looked up
 * first by intent filter equality and then by client process, so repeat binds from one client
 * reuse one holder.
 */
package com.seltatra.gaia.server.am;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.ArrayMap;

import java.util.ArrayList;

/** A guest service; the record is also the token its guest process knows it by. */
public class ServiceRecord extends Binder {
    final ServiceInfo serviceInfo;
    final int vpid;
    /**
     * Keyed by FilterComparison, so intents that compare equal for filtering share one
     * ConnectionRecord even when their extras differ.
     */
    final ArrayMap<Intent.FilterComparison, ConnectionRecord> bindings = new ArrayMap<>();
    final ArrayMap<IBinder, ArrayList<ConnectionBinding>> connections = new ArrayMap<>();
    ProcessRecordG app;
    long createRealTime;
    long lastActivity;
    boolean startRequested;
    boolean stopIssued;
    int foregroundId;
    Notification foregroundNotification;
    private int lastStartId;

    ServiceRecord(ServiceInfo serviceInfo, int vpid) {
        this.serviceInfo = serviceInfo;
        this.vpid = vpid;
    }

    /**
     * Works in two get-or-create steps: first the binding for the intent, then this client's
     * holder inside it. A second call with an equal intent and the same process returns the same
     * holder.
     */
    ServiceConnectionHolder retrieveAppBinding(Intent intent, ProcessRecordG app) {
        Intent.FilterComparison filter = new Intent.FilterComparison(intent);
        ConnectionRecord i = bindings.get(filter);
        if (i == null) {
            i = new ConnectionRecord(filter);
            bindings.put(filter, i);
        }
        ServiceConnectionHolder a = i.apps.get(app);
        if (a == null) {
            a = new ServiceConnectionHolder(this, i, app);
            i.apps.put(app, a);
        }
        return a;
    }

    /** The service runs in the process of its own vpid only. */
    boolean attachProcess(ProcessRecordG app) {
        // A null process, a dead process, or one with another vpid leaves app unchanged and
        // returns false.
        if (app == null || !app.isAlive() || app.vpid != vpid) return false;
        this.app = app;
        return true;
    }

    int getLastStartId() {
        return lastStartId;
    }

    int makeNextStartId() {
        lastStartId++;
        // The first call moves from the initial 0 to 1. Past Integer.MAX_VALUE the increment wraps
        // to a negative value and is reset to 1.
        if (lastStartId < 1) lastStartId = 1;
        return lastStartId;
    }

    boolean hasAutoCreateConnections() {
        for (int i = connections.size() - 1; i >= 0; i--) {
            for (ConnectionBinding c : connections.valueAt(i)) {
                if ((c.flags & Context.BIND_AUTO_CREATE) != 0) return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ServiceRecord{" + serviceInfo.packageName + "/" + serviceInfo.name + " vpid=" + vpid + "}";
    }

    static class ServiceStartArgs {
        final int startId;
        final Intent intent;
        private final int vuserId;

        ServiceStartArgs(int startId, ServiceRecord record, Intent intent, int vuserId) {
            this.startId = startId;
            this.intent = intent;
            this.vuserId = vuserId;
        }

        @Override
        public String toString() {
            return "ServiceStartArgs{startId=" + startId + " u" + vuserId + " " + intent + "}";
        }
    }
}
