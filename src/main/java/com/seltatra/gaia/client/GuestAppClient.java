/*
 * Calls the engine makes into a guest process to run its services, receivers, new intents and
 * content providers. Every service call carries the engine's ServiceRecord token, so the guest can
 * tell which running service it concerns. Each method is a Binder call and can throw
 * RemoteException when the guest process has died.
 */
package com.seltatra.gaia.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.remote.PendingResultData;

/** A guest process's application thread as the engine calls it; the service token is the engine's ServiceRecord. */
public interface GuestAppClient extends IInterface {

    void scheduleCreateService(IBinder serviceToken, ServiceInfo info) throws RemoteException;

    /** hand the service a start (onStartCommand) */
    void scheduleServiceArgs(IBinder serviceToken, ServiceInfo info, int startId, int flags, Intent intent)
            throws RemoteException;

    void scheduleBindService(IBinder serviceToken, Intent intent, boolean rebind) throws RemoteException;

    void scheduleUnbindService(IBinder serviceToken, Intent intent) throws RemoteException;

    void scheduleStopService(IBinder serviceToken) throws RemoteException;

    void scheduleReceiver(String processName, ComponentName component, Intent intent, PendingResultData resultData)
            throws RemoteException;

    void scheduleNewIntent(Intent intent) throws RemoteException;

    /**
     * Returns the provider's Binder from this guest process; releaseProvider later takes that same
     * Binder back.
     */
    IBinder acquireProvider(ProviderInfo info) throws RemoteException;

    /** false when this process gave no such provider */
    boolean releaseProvider(IBinder provider) throws RemoteException;
}
