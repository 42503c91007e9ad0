/*
 * Shared constants of the engine: the host package, the storage permissions it asks for, the class
 * names of the host's stub components, and one intent extra key.
 */
package com.seltatra.gaia;

import android.Manifest;

public final class GuestConstants {

    public static final String HOST_PKG = "com.app.calculator.vault.hider";

    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * IntentRedirector and ServiceShellRedirector target these classes inside HOST_PKG. The
     * service name gets "$Guest" plus a process number appended, so vpid 2 gives
     * GuestServiceStub$Guest2.
     */
    public static final String SHELL_ACTIVITY_CLASS = "com.seltatra.gaia.client.stub.ShellActivity";
    public static final String SHELL_RECEIVER_CLASS = "com.seltatra.gaia.client.stub.ShellReceiver";
    public static final String SHELL_SERVICE_CLASS = "com.seltatra.gaia.client.stub.GuestServiceStub";

    /**
     * The guest intent carried inside a shell or redirected intent.
     */
    public static final String EXTRA_GUEST_INTENT = "GaiaKey@_guest_intent_";

    private GuestConstants() {
    }
}
