/*
 * Links one guest connection to the binding holder it goes through and, when bound from an
 * activity, that activity; RunningData.addConnection files it in the lists of the service,
 * binding, client process and activity.
 */
package com.seltatra.gaia.server.am;

import com.seltatra.gaia.client.stub.GuestServiceConnection;

/** One guest connection to a service binding. */
class ConnectionBinding {
    final ServiceConnectionHolder binding;
    final ActivityRecordG activity;
    final GuestServiceConnection conn;
    final int flags;
    boolean serviceDead;

    ConnectionBinding(ServiceConnectionHolder binding, ActivityRecordG activity, GuestServiceConnection conn,
                      int flags) {
        this.binding = binding;
        this.activity = activity;
        this.conn = conn;
        this.flags = flags;
    }
}
