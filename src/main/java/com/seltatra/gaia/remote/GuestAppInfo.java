/*
 * Pairs an installed guest package's source info with its guest uid.
 */
package com.seltatra.gaia.remote;

/**
 * A package installed in the guest space; appId is the guest uid, stable per package.
 */
public class GuestAppInfo {
    public final String packageName;
    public final int appId;
    private final ApkInfo apkInfo;

    public GuestAppInfo(ApkInfo apkInfo, int appId) {
        // packageName is copied from apkInfo.pkgName here, so a later change to that public field
        // does not reach it, and a null apkInfo throws.
        this.packageName = apkInfo.pkgName;
        this.appId = appId;
        this.apkInfo = apkInfo;
    }

    public ApkInfo getApkInfo() {
        return apkInfo;
    }
}
