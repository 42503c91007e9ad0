/*
 * Callbacks about guest packages: the start and end of an operation on a package, packages added,
 * replaced or removed, and the initial load, which reports installed apps, those in progress and a
 * Throwable.
 */
package com.seltatra.gaia.client.core;

import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;

import java.util.List;

/**
 * Told by the guest package service about its packages.
 */
public interface AppObserver {
    void onStartProceed(AppProceedInfo info);

    void onFinishProceed(AppProceedInfo info);

    void onLoadedPkgAdded(GuestAppInfo info);

    void onLoadedPkgReplaced(GuestAppInfo info);

    void onLoadedPkgRemoved(String pkgName);

    void onInitApps(List<GuestAppInfo> installed, List<AppProceedInfo> proceeding, Throwable err);
}
