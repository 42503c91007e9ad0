/*
 * Immutable pair of a guest package name and its app id.
 */
package com.seltatra.gaia.server.pm;

/** A guest package and its app id. */
public class PackageSettingG {
    public final String packageName;
    public final int appId;

    public PackageSettingG(String packageName, int appId) {
        this.packageName = packageName;
        this.appId = appId;
    }
}
