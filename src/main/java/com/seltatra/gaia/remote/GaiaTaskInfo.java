/*
 * Summarizes one task for a guest: which guest activity began it, which is on top, and how many it
 * holds.
 */
package com.seltatra.gaia.remote;

import android.content.ComponentName;

/** The guest activities hosted in one host task. */
public class GaiaTaskInfo {
    /**
     * RunningData.getTaskInfo fills base with the first record of the task in list order and top
     * with the last.
     */
    public final int taskId;
    public final ComponentName baseActivity;
    public final ComponentName topActivity;
    public final int numActivities;

    public GaiaTaskInfo(int taskId, ComponentName baseActivity, ComponentName topActivity, int numActivities) {
        this.taskId = taskId;
        this.baseActivity = baseActivity;
        this.topActivity = topActivity;
        this.numActivities = numActivities;
    }
}
