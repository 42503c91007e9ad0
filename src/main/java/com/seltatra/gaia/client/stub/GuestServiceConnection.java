/*
 * Remote counterpart of a guest ServiceConnection, reached through Binder and able to throw
 * RemoteException.
 */
package com.seltatra.gaia.client.stub;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** A guest's service connection: told the Binder when the service is published, or that it died. */
public interface GuestServiceConnection extends IInterface {
    void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException;
}
