/*
 * Builds and reads the shell intents that stand in for guest service intents. buildShellIntent
 * copies the guest intent and picks the stub class for the guest process. It encodes the guest
 * user and the intent filter in the action, and attaches the guest intent, the user id and the
 * service token as extras. The getters read these back on the host side.
 */
package com.seltatra.gaia.intent;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.os.GaiaUserHandle;

/** Shell intents: a host stub component carrying the guest intent, its guest user and the engine's token. */
public final class ServiceShellRedirector {
    private static final String EXTRA_VUSER_ID = "GaiaKey@_vuser_id_";
    private static final String EXTRA_TOKEN = "GaiaKey@_token_";

    private ServiceShellRedirector() {
    }

    public static Intent buildShellIntent(Intent intent, String resolvedType, ServiceInfo serviceInfo, int vpid,
                                          IBinder serviceToken) {
        Intent guest = new Intent(intent);
        // setDataAndType keeps the existing data, which setType alone would clear.
        if (resolvedType != null) guest.setDataAndType(guest.getData(), resolvedType);
        // The guest user comes from the uid of the service's application.
        int vuserId = GaiaUserHandle.getVuserId(serviceInfo.applicationInfo.uid);
        Intent shell = new Intent();
        // Uses one stub class per guest process, so vpid 2 targets SHELL_SERVICE_CLASS followed by
        // "$Guest2".
        shell.setClassName(GuestConstants.HOST_PKG, GuestConstants.SHELL_SERVICE_CLASS + "$Guest" + vpid);
        // the host tells bindings apart by filter, so the guest intent's filter goes into the action
        shell.setAction(vuserId + "|" + guest.cloneFilter().toUri(0));
        putGuest(shell, guest, vuserId);
        putToken(shell, serviceToken);
        return shell;
    }

    /** Carries the guest intent and its guest user inside a shell intent; read back by getGuestIntent/getVuserId. */
    public static void putGuest(Intent shell, Intent guest, int vuserId) {
        shell.putExtra(GuestConstants.EXTRA_GUEST_INTENT, guest);
        shell.putExtra(EXTRA_VUSER_ID, vuserId);
    }

    public static Intent getGuestIntent(Intent shell) {
        return shell.getParcelableExtra(GuestConstants.EXTRA_GUEST_INTENT);
    }

    public static int getVuserId(Intent shell) {
        // A missing extra reads as guest user 0.
        return shell.getIntExtra(EXTRA_VUSER_ID, 0);
    }

    public static void putToken(Intent shell, IBinder token) {
        // The token goes into a Bundle because Intent has no putExtra for an IBinder, while
        // Bundle.putBinder can carry one.
        Bundle b = new Bundle();
        b.putBinder(EXTRA_TOKEN, token);
        shell.putExtra(EXTRA_TOKEN, b);
    }

    public static IBinder getToken(Intent shell) {
        Bundle b = shell.getBundleExtra(EXTRA_TOKEN);
        // Returns null when no token was attached.
        return b == null ? null : b.getBinder(EXTRA_TOKEN);
    }
}
