// Stand-in for a guest process's application thread (guest code cannot run here); it answers the engine on the
// main thread as a guest process would: onBind gives a Binder described by the service class, onStartCommand the
// framework default, onUnbind asks for onRebind, receivers finish their result, providers give a Binder each
// until released.
package com.seltatra.gaia.client;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.os.GuestProcessIdentity;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.GuestServiceStarter;
import com.seltatra.gaia.server.IActivityManager;

import java.util.function.Consumer;

public class GuestProcessClient extends Binder implements GuestAppClient {
    private static final String TAG = LogTag.of(GuestProcessClient.class);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int pid;
    private final ArrayMap<IBinder, Binder> services = new ArrayMap<>();
    private final ArrayMap<String, IBinder> providers = new ArrayMap<>();

    public GuestProcessClient(int pid) {
        this.pid = pid;
    }

    /** The process boots and tells the engine it is done binding. */
    public void start() {
        post(IActivityManager::guestAppDoneBinding);
    }

    private void post(Consumer<IActivityManager> call) {
        main.post(() -> {
            IActivityManager am = (IActivityManager) GuestServiceStarter.getLocalService("activity");
            if (am != null) GuestProcessIdentity.callAs(pid, () -> call.accept(am));
        });
    }

    @Override
    public void scheduleCreateService(IBinder serviceToken, ServiceInfo info) {
        main.post(() -> {
            Binder binder = new Binder();
            binder.attachInterface(null, info.name);
            services.put(serviceToken, binder);
        });
    }

    @Override
    public void scheduleServiceArgs(IBinder serviceToken, ServiceInfo info, int startId, int flags, Intent intent) {
        int res = info.applicationInfo.targetSdkVersion < Build.VERSION_CODES.ECLAIR
                ? Service.START_STICKY_COMPATIBILITY : Service.START_STICKY;
        post(am -> am.serviceDoneExecuting(serviceToken, 1, startId, res));
    }

    @Override
    public void scheduleBindService(IBinder serviceToken, Intent intent, boolean rebind) {
        post(am -> {
            if (rebind) am.serviceDoneExecuting(serviceToken, 0, 0, 0);
            else am.publishService(serviceToken, intent, services.get(serviceToken));
        });
    }

    @Override
    public void scheduleUnbindService(IBinder serviceToken, Intent intent) {
        post(am -> am.unbindFinished(serviceToken, intent, true));
    }

    @Override
    public void scheduleStopService(IBinder serviceToken) {
        post(am -> {
            services.remove(serviceToken);
            am.serviceDoneExecuting(serviceToken, 2, 0, 0);
        });
    }

    @Override
    public void scheduleReceiver(String processName, ComponentName component, Intent intent,
                                 PendingResultData resultData) {
        main.post(() -> {
            Log.d(TAG, processName + " onReceive " + component + ": " + intent.toUri(0));
            if (resultData != null) resultData.finish();
        });
    }

    @Override
    public void scheduleNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }

    @Override
    public synchronized IBinder acquireProvider(ProviderInfo info) {
        IBinder binder = providers.get(info.authority);
        if (binder == null) {
            Binder b = new Binder();
            b.attachInterface(null, info.authority);
            providers.put(info.authority, binder = b);
        }
        return binder;
    }

    @Override
    public synchronized boolean releaseProvider(IBinder provider) {
        return providers.values().remove(provider);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
