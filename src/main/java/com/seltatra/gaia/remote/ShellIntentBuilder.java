/*
 * Stamps a host shell intent with a uuid string, a foreground flag and the guest intent with its
 * user, so the shell side can read them back.
 */
package com.seltatra.gaia.remote;

import android.content.Intent;

import com.seltatra.gaia.intent.ServiceShellRedirector;

/** Writes what a pending intent's host shell needs to find and deliver the guest intent. */
public class ShellIntentBuilder {
    public static final String EXTRA_UUID = "GaiaKey@_uuid_";
    public static final String EXTRA_FOREGROUND = "GaiaKey@_foreground_";

    private final String uuid;
    private final Intent guestIntent;
    private final boolean foreground;
    private final int vuserId;

    public ShellIntentBuilder(String uuid, Intent guestIntent, boolean foreground, int vuserId) {
        this.uuid = uuid;
        this.guestIntent = guestIntent;
        this.foreground = foreground;
        this.vuserId = vuserId;
    }

    /**
     * Changes shell in place and returns it for chaining; the two extras go under the GaiaKey@
     * keys, and the guest intent and vuserId are handed to ServiceShellRedirector.putGuest.
     */
    public Intent writeTo(Intent shell) {
        shell.putExtra(EXTRA_UUID, uuid);
        shell.putExtra(EXTRA_FOREGROUND, foreground);
        ServiceShellRedirector.putGuest(shell, guestIntent, vuserId);
        return shell;
    }
}
