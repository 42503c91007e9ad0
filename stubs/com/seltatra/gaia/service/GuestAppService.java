// Stand-in for the engine's guest package service: guest packages are apps installed on the host, read from
// the host PackageManager; it keeps the bookkeeping (installed, proceeding, progress, app ids) and tells observers.
package com.seltatra.gaia.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import base.commons.lib.util.LogTag;

import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.client.core.AppObserver;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GuestAppService {
    private static final String TAG = LogTag.of(GuestAppService.class);
    private static final GuestAppService INSTANCE = new GuestAppService();
    private static final int ACTION_INSTALL = 1;
    private static final int ACTION_UPDATE = 2;
    private static final int ACTION_REMOVE = 3;
    /**
     * An install takes STAGES steps of STAGE_MS, each reported through getInstallProgress, then registers the app.
     */
    private static final int STAGES = 4;
    private static final long STAGE_MS = 250;
    private static final int FIRST_APP_ID = 10000;

    private final CopyOnWriteArrayList<AppObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<String, GuestAppInfo> installed = new LinkedHashMap<>();
    private final Map<String, AppProceedInfo> proceeding = new LinkedHashMap<>();
    private final Map<String, GInstallProgress> progress = new HashMap<>();
    private final Map<String, Integer> appIds = new HashMap<>();

    public static GuestAppService get() {
        return INSTANCE;
    }

    public void registerAppObserver(AppObserver observer) {
        observers.addIfAbsent(observer);
        List<GuestAppInfo> apps;
        List<AppProceedInfo> infos;
        synchronized (this) {
            apps = new ArrayList<>(installed.values());
            infos = new ArrayList<>(proceeding.values());
        }
        observer.onInitApps(apps, infos, null);
    }

    public synchronized GInstallProgress getInstallProgress(String pkgName) {
        return progress.get(pkgName);
    }

    public synchronized GuestAppInfo getGuestApp(String pkgName) {
        return installed.get(pkgName);
    }

    public synchronized List<GuestAppInfo> getInstalledApps() {
        return new ArrayList<>(installed.values());
    }

    /**
     * Installs the host app named by source, or updates it when already installed. Blocks until done.
     */
    public AppProceedInfo installPackage(String source, int flags) {
        int action = getGuestApp(source) != null ? ACTION_UPDATE : ACTION_INSTALL;
        return proceed(source, action);
    }

    public AppProceedInfo reinstallPackage(String pkgName) {
        if (getGuestApp(pkgName) == null) {
            return new AppProceedInfo(ACTION_UPDATE, null, AppProceedInfo.Code.NOT_FOUND,
                    pkgName + " is not installed");
        }
        return proceed(pkgName, ACTION_UPDATE);
    }

    public boolean uninstallPackage(String pkgName) {
        GuestAppInfo app = getGuestApp(pkgName);
        if (app == null) {
            return false;
        }
        AppProceedInfo info = new AppProceedInfo(ACTION_REMOVE, app.getApkInfo(), AppProceedInfo.Code.SUCCESS, null);
        synchronized (this) {
            proceeding.put(pkgName, info);
        }
        for (AppObserver observer : observers) {
            observer.onStartProceed(info);
        }
        synchronized (this) {
            installed.remove(pkgName);
            proceeding.remove(pkgName);
        }
        finish(info);
        return true;
    }

    private AppProceedInfo proceed(String source, int action) {
        PackageManager pm = GuestContextProvider.get().getContext().getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(source, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "source not on host: " + source);
            return new AppProceedInfo(action, null, AppProceedInfo.Code.NOT_FOUND, source + " is not installed on this device");
        }
        String pkgName = pi.packageName;
        ApkInfo apkInfo = new ApkInfo(pkgName, pi.applicationInfo.loadLabel(pm).toString());
        AppProceedInfo start = new AppProceedInfo(action, apkInfo, AppProceedInfo.Code.SUCCESS, null);
        synchronized (this) {
            proceeding.put(pkgName, start);
            progress.put(pkgName, new GInstallProgress(0, 1.0 / STAGES, false));
        }
        for (AppObserver observer : observers) {
            observer.onStartProceed(start);
        }
        for (int stage = 0; stage < STAGES; stage++) {
            synchronized (this) {
                progress.put(pkgName, new GInstallProgress((double) stage / STAGES, (stage + 1.0) / STAGES, false));
            }
            try {
                Thread.sleep(STAGE_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (this) {
            Integer appId = appIds.get(pkgName);
            if (appId == null) {
                appId = FIRST_APP_ID + appIds.size();
                appIds.put(pkgName, appId);
            }
            installed.put(pkgName, new GuestAppInfo(apkInfo, appId));
            proceeding.remove(pkgName);
            progress.remove(pkgName);
        }
        AppProceedInfo result = new AppProceedInfo(action, apkInfo, AppProceedInfo.Code.SUCCESS, null);
        finish(result);
        Log.d(TAG, "proceeded " + pkgName + " action " + action);
        return result;
    }

    private void finish(AppProceedInfo info) {
        for (AppObserver observer : observers) {
            observer.onFinishProceed(info);
        }
        info.notifiedFinish = !observers.isEmpty();
    }
}
