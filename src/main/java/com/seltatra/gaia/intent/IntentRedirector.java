/*
 * Wraps a guest broadcast into a host shell intent aimed at the shell receiver, and removes the
 * engine's own extras from an intent.
 */
package com.seltatra.gaia.intent;

import android.content.Intent;
import android.os.Bundle;

import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.service.GuestAppService;

import java.util.ArrayList;

/** Guest broadcasts travel on the host wrapped: a host-only intent carrying the guest intent and its guest user. */
public final class IntentRedirector {
    public static final String ACTION_PREFIX = "com.seltatra.gaia.action.";

    private IntentRedirector() {
    }

    /** Null (cancelled) when the intent is aimed at a package outside the guest space. */
    public static Intent redirectBroadcast(Intent intent, int vuserId) {
        // An explicit component's package takes precedence over the intent's package.
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        // Only a target outside the guest apps cancels the broadcast; an implicit broadcast with
        // no package is always wrapped.
        if (pkg != null && GuestAppService.get().getGuestApp(pkg) == null) return null;
        // The guest action is prefixed, so action X is sent as ACTION_PREFIX followed by X.
        Intent shell = new Intent(ACTION_PREFIX + intent.getAction());
        shell.setClassName(GuestConstants.HOST_PKG, GuestConstants.SHELL_RECEIVER_CLASS);
        // Stores a copy, so later changes to the caller's intent do not reach the wrapped one.
        ServiceShellRedirector.putGuest(shell, new Intent(intent), vuserId);
        return shell;
    }

    /** Drops the engine's own extras before a guest sees the intent. */
    public static void sanitizeIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // Loops over a copied key list because keys are removed during the loop. Every key
        // starting with GaiaKey@ is dropped, including the guest intent, the guest user and the
        // token.
        for (String key : new ArrayList<>(extras.keySet())) {
            if (key.startsWith("GaiaKey@")) intent.removeExtra(key);
        }
    }
}
