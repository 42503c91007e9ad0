/*
 * Carries one package's badge count, in the form IActivityManager.updateBadge takes.
 */
package com.seltatra.gaia.remote;

/** The badge count a guest package shows. */
public class BadgerInfo {
    public String packageName;
    public int badgerCount;

    public BadgerInfo(String packageName, int badgerCount) {
        this.packageName = packageName;
        this.badgerCount = badgerCount;
    }
}
