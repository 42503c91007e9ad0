/*
 * Binder callback through which the engine reports guests' badge changes to the host. The abstract
 * stub registers itself under DESCRIPTOR so that a lookup in the same process finds it.
 */
package com.seltatra.gaia.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.remote.BadgerInfo;

import java.util.List;

/** The host client told of every change of the guests' badges. */
public interface GuestClientCallback extends IInterface {
    String DESCRIPTOR = "com.seltatra.gaia.client.GuestClientCallback";

    void onBadgerChanged(List<BadgerInfo> infos) throws RemoteException;

    abstract class GuestClientCallbackStub extends Binder implements GuestClientCallback {
        public GuestClientCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static GuestClientCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            // Returns only a local object registered under DESCRIPTOR. A Binder from another
            // process has no local interface here, so the result is null.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof GuestClientCallback ? (GuestClientCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder.
            return this;
        }
    }
}
