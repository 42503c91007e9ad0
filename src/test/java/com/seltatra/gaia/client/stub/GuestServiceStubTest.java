package com.seltatra.gaia.client.stub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.service.GuestAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GuestServiceStubTest {
    private static final String PKG = "g.stub";

    static class Conn extends Binder implements GuestServiceConnection {
        IBinder service;

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
            this.service = service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    @Test
    public void stubReturnsTheBinderOfTheBoundGuestService() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        pm.addServiceIfNotPresent(new ComponentName(PKG, PKG + ".Svc"));
        GuestAppService.get().installPackage(PKG, 0);
        int vuid = GuestAppService.get().getGuestApp(PKG).appId;

        GuestActivityManager am = GuestActivityManager.getInstance();
        am.checkPermission(PKG, null, vuid);
        IBinder client = RunningData.getInstance().findProcess(PKG, vuid).getClient().asBinder();
        Intent svc = new Intent().setClassName(PKG, PKG + ".Svc");
        Conn conn = new Conn();
        am.startActivityWithResult(client, null, svc, conn, Context.BIND_AUTO_CREATE, vuid);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(conn.service);

        Intent shell = am.getLaunchIntent(svc, vuid);
        Service service = Robolectric.buildService(Class.forName(shell.getComponent().getClassName())
                .asSubclass(Service.class), shell).create().get();
        assertSame(conn.service, service.onBind(shell));
        assertNull(service.onBind(new Intent().setClassName(PKG, PKG + ".Other")));
    }
}
