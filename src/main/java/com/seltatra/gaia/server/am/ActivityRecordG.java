/*
 * Engine-side record of one guest activity from start to finish, found through its own token.
 */
package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashSet;

/** A guest activity hosted by a shell activity. */
public class ActivityRecordG {
    /**
     * A fresh Binder per record; lookups compare it by identity, so the shell must hand back this
     * exact object.
     */
    final IBinder token = new Binder();
    final ComponentName component;
    final Intent intent;
    final ProcessRecordG app;
    final ActivityRecordG caller;
    final HashSet<ConnectionBinding> connections = new HashSet<>();
    /**
     * -1 until attachToProcess records the host task; RunningData.getTaskInfo groups records by
     * it.
     */
    int taskId = -1;

    ActivityRecordG(ActivityInfo info, Intent intent, ProcessRecordG app, ActivityRecordG caller) {
        this.component = new ComponentName(info.packageName, info.name);
        // Copied with the resolved component set, so the caller's intent is untouched and the
        // guest intent names exactly this activity.
        this.intent = new Intent(intent).setComponent(component);
        this.app = app;
        this.caller = caller;
    }

    @Override
    public String toString() {
        return "ActivityRecordG{" + component.flattenToShortString() + " task=" + taskId + "}";
    }
}
