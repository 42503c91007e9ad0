/*
 * Groups the connections that one client process has made on one intent binding of a service;
 * ServiceRecord.retrieveAppBinding creates these holders and reuses them.
 */
package com.seltatra.gaia.server.am;

import android.util.ArraySet;

/** The connections one client process holds on one binding of a service. */
class ServiceConnectionHolder {
    final ServiceRecord service;
    final ConnectionRecord intentBinding;
    final ProcessRecordG client;
    final ArraySet<ConnectionBinding> connections = new ArraySet<>();

    ServiceConnectionHolder(ServiceRecord service, ConnectionRecord intentBinding, ProcessRecordG client) {
        this.service = service;
        this.intentBinding = intentBinding;
        this.client = client;
    }
}
