/*
 * Answers which guest pid is calling, both for binder calls and for calls a guest makes within
 * this same process.
 */
package com.seltatra.gaia.os;

import android.os.Binder;

/**
 * The pid of the guest process making the current call: the one a guest running in this process
 * declared with {@link #callAs}, else the binder caller's.
 */
public final class GuestProcessIdentity {
    private static final ThreadLocal<Integer> callingPid = new ThreadLocal<>();

    private GuestProcessIdentity() {
    }

    public static int getCallingPid() {
        Integer pid = callingPid.get();
        return pid != null ? pid : Binder.getCallingPid();
    }

    /**
     * Scoped to the current thread for the length of call; the previous value is restored even if
     * call throws, so nested callAs calls unwind in order and an outer unset value returns to
     * unset.
     */
    public static void callAs(int pid, Runnable call) {
        Integer old = callingPid.get();
        callingPid.set(pid);
        try {
            call.run();
        } finally {
            callingPid.set(old);
        }
    }
}
