/*
 * Checks that a guest service bound through GuestActivityManager is reachable from its host shell
 * service. Once binding has published a binder, the shell class named by
 * retrieveServiceShellIntent is built as a real Service. Its onBind with that shell intent must
 * return the same binder, and an intent for another component must get null.
 */
package com.seltatra.gaia.client.stub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.seltatra.gaia.HostApps;
import com.seltatra.gaia.HostApps.Connection;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.service.GuestAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuestServiceStubTest {
    private static final String PKG = "g.stub";

    @Test
    public void stubReturnsTheBinderOfTheBoundGuestService() throws Exception {
        HostApps.install(PKG, PKG);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addServiceIfNotPresent(new ComponentName(PKG, PKG + ".Svc"));
        GuestAppService.get().installPackage(PKG, 0);
        int vuid = GuestAppService.get().getGuestApp(PKG).appId;

        GuestActivityManager am = GuestActivityManager.getInstance();
        // Creates the guest's main process record, so findProcess can return the client binder the
        // bind call needs as its caller.
        am.initGuestProcess(PKG, null, vuid);
        IBinder client = RunningData.getInstance().findProcess(PKG, vuid).getClient().asBinder();
        Intent svc = new Intent().setClassName(PKG, PKG + ".Svc");
        Connection conn = new Connection();
        am.bindGuestService(client, null, svc, conn, Context.BIND_AUTO_CREATE, vuid);
        // The binder arrives through the main looper, so conn.service stays null until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(conn.service);

        Intent shell = am.retrieveServiceShellIntent(svc, vuid);
        // The shell class is loaded by the name carried in the returned intent, so the assertion
        // covers whichever shell class the manager chose.
        Service service = Robolectric.buildService(Class.forName(shell.getComponent().getClassName())
                .asSubclass(Service.class), shell).create().get();
        assertSame(conn.service, service.onBind(shell));
        assertNull(service.onBind(new Intent().setClassName(PKG, PKG + ".Other")));
    }
}
