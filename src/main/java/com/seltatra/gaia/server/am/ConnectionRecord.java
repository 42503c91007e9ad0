/*
 * Per-intent binding state of a service; intent compares by filter equality, so intents that
 * differ only in extras share one record.
 */
package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.os.IBinder;
import android.util.ArrayMap;

/** A service bound for one intent: the Binder it published and the processes bound to it. */
class ConnectionRecord {
    final Intent.FilterComparison intent;
    /**
     * RunningData.removeConnection drops a process's entry here once that process's holder has no
     * connections left.
     */
    final ArrayMap<ProcessRecordG, ServiceConnectionHolder> apps = new ArrayMap<>();
    IBinder binder;
    boolean requested;
    boolean received;
    boolean hasBound;
    boolean doRebind;

    ConnectionRecord(Intent.FilterComparison intent) {
        this.intent = intent;
    }
}
