/*
 * Creates the single GuestAppManager on first request and registers it once as an app observer
 * with GuestAppService. load runs that step on a background executor and then hands the manager to
 * the launcher on the UI thread. Creation and forced re-registration run under the holder's lock,
 * so concurrent loads create only one manager.
 */
package com.seltatra.hider.launcher;

import android.content.Context;
import android.util.Log;

import base.commons.lib.util.LogTag;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherAppState;
import com.seltatra.commons.async.AsyncPool;
import com.seltatra.gaia.service.GuestAppService;
import com.seltatra.hider.guest.GuestAppManager;

/**
 * Holds the one GuestAppManager and loads it for a launcher.
 */
public class LoaderHolder {

    private static final String TAG = LogTag.of(LoaderHolder.class);
    private static final LoaderHolder INSTANCE = new LoaderHolder();

    interface LoadCallback {
        void onLoaded(Launcher launcher);
    }

    interface Loader {
        void load(Launcher launcher, boolean forceReload, LoadCallback callback);
    }

    private GuestAppManager appManager;
    private final Loader loader = this::load;

    public static LoaderHolder getInstance() {
        return INSTANCE;
    }

    public synchronized GuestAppManager getAppManager(Context context) {
        if (appManager == null) {
            appManager = new GuestAppManager(context.getApplicationContext(),
                    LauncherAppState.getInstance(context).getModel());
            // Registered only when the manager is first created; load registers it again on a
            // forced reload.
            GuestAppService.get().registerAppObserver(appManager);
        }
        return appManager;
    }

    Loader getLoader() {
        return loader;
    }

    private void load(Launcher launcher, boolean forceReload, LoadCallback callback) {
        AsyncPool.get().executor().execute(() -> {
            GuestAppManager manager;
            synchronized (this) {
                // Checked before getAppManager, which would create the manager. A newly created
                // manager is already registered there, so the extra registration applies only to
                // one that existed before.
                boolean existed = appManager != null;
                manager = getAppManager(launcher);
                // A forced reload registers again, which hands the apps over anew.
                if (forceReload && existed) GuestAppService.get().registerAppObserver(manager);
            }
            Log.d(TAG, "loaded, force=" + forceReload);
            // setLauncher and the callback run on the UI thread after the manager is ready.
            launcher.runOnUiThread(() -> {
                manager.setLauncher(launcher);
                callback.onLoaded(launcher);
            });
        });
    }
}
