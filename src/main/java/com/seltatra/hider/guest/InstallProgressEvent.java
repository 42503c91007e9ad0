/*
 * Carries a package name and its install progress as a percentage from 0 to 100; GuestAppManager's
 * polling thread creates and fills each event.
 */
package com.seltatra.hider.guest;

public class InstallProgressEvent {
    private String packageName;

    private float progress;

    public InstallProgressEvent(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public float getProgress() {
        return progress;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
