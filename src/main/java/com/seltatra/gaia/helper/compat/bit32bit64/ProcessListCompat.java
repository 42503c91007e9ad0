/*
 * Returns the host's running processes from ActivityManager, using the context from
 * GuestContextProvider.
 */
package com.seltatra.gaia.helper.compat.bit32bit64;

import android.app.ActivityManager;
import android.content.Context;

import com.seltatra.gaia.client.GuestContextProvider;

import java.util.ArrayList;
import java.util.List;

public final class ProcessListCompat {

    private ProcessListCompat() {
    }

    /** The host's running processes, in a list the caller may change. */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        ActivityManager am = (ActivityManager) GuestContextProvider.get().getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
        // A null service or a null list gives an empty list; otherwise the list is copied, so
        // changing it never touches the system's list.
        return procs == null ? new ArrayList<>() : new ArrayList<>(procs);
    }
}
