/*
 * Holds a guest package's name, which GuestAppInfo copies as its packageName, and its label;
 * pkgName stays public and writable.
 */
package com.seltatra.gaia.remote;

/**
 * A guest package's source as read from the host: package name and label.
 */
public class ApkInfo {
    public String pkgName;
    private final String name;

    public ApkInfo(String pkgName, String name) {
        this.pkgName = pkgName;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
