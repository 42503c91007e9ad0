/*
 * Tests the host supervisor service in each notification-listener access state. With asking on and
 * no access, creation posts notification 1002, whose tap opens PermissionActivity. After the app's
 * own access is granted, the service posts daemon notification 1001 and forwards host package
 * broadcasts to guests, where a guest's declared receiver gets the host package and uid exactly
 * once. With asking off and access granted only to another app, the service posts 1001 and starts
 * InnerService.
 */
package com.seltatra.gaia.client.stub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.seltatra.gaia.HostApps;
import com.seltatra.gaia.R;
import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.intent.IntentRedirector;
import com.seltatra.gaia.intent.ServiceShellRedirector;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.server.pm.PackageReceiver;
import com.seltatra.gaia.service.GuestAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostSupervisorDaemonServiceTest {
    private static final String GUEST = "g.added";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private void grantListenerAccess(String pkg) {
        // Replaces the secure setting that lists enabled notification listeners with a single
        // component, pkg/.Listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", pkg + "/.Listener");
    }

    @Test
    public void supervisorAsksThenShowsDaemonAndHandsPackageChangesOn() {
        // HiderApplication started it through startSupervisor
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HostSupervisorDaemonService.class.getName(), started.getComponent().getClassName());
        ServiceController<HostSupervisorDaemonService> asking =
                Robolectric.buildService(HostSupervisorDaemonService.class, started).create();
        // Without listener access, creating the service posts the request notification 1002 and
        // not the daemon one.
        Notification ask = shadowOf(nm).getNotification(1002);
        assertEquals(app.getString(R.string.gaia_observe_notification_title),
                ask.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(ask.contentIntent).getSavedIntent().getComponent().getClassName());
        asking.destroy();

        grantListenerAccess(app.getPackageName());
        ServiceController<HostSupervisorDaemonService> daemon =
                Robolectric.buildService(HostSupervisorDaemonService.class, started).create().startCommand(0, 1);
        daemon.startCommand(0, 2);
        // The daemon notification must carry a custom content view.
        assertNotNull(shadowOf(nm).getNotification(1001).contentView);
        assertNull(shadowOf(app).getNextStartedService());

        HostApps.install(GUEST, GUEST);
        IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        added.addDataScheme("package");
        // The guest declares a receiver for PACKAGE_ADDED with the package data scheme, so the
        // forwarded broadcast has a target inside the guest.
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(shadowOf(app.getPackageManager())
                .addReceiverIfNotPresent(new ComponentName(GUEST, GUEST + ".Added")).getComponentName(), added);
        GuestAppService.get().installPackage(GUEST, 0);
        // A host package-added broadcast with an explicit uid; the package name and uid 10077 must
        // both survive the redirect to guests.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.host", null))
                .putExtra(Intent.EXTRA_UID, 10077));
        shadowOf(Looper.getMainLooper()).idle();
        Intent toGuests = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Forwarded broadcasts carry the original action with IntentRedirector.ACTION_PREFIX
            // in front; the guest intent is unwrapped from the last one that matches.
            if ((IntentRedirector.ACTION_PREFIX + Intent.ACTION_PACKAGE_ADDED).equals(sent.getAction())) {
                toGuests = ServiceShellRedirector.getGuestIntent(sent);
            }
        }
        assertEquals("com.example.host", toGuests.getData().getSchemeSpecificPart());
        assertEquals(10077, toGuests.getIntExtra(Intent.EXTRA_UID, 0));
        int vuid = GuestAppService.get().getGuestApp(GUEST).appId;
        // Delivering the forwarded broadcast started the guest's process.
        assertNotNull(RunningData.getInstance().findProcess(GUEST, vuid));
        String received = null;
        int receipts = 0;
        // The guest process client logs each delivery; counting the lines that name the receiver
        // shows how many times it was called.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GuestProcessClient")) {
            if (l.msg.contains(GUEST + ".Added")) {
                received = l.msg;
                receipts++;
            }
        }
        // Exactly one delivery, and its logged intent must show the host package URI and uid
        // 10077.
        assertEquals(1, receipts);
        assertTrue(received.contains("package:com.example.host") && received.contains("UID=10077"));
        assertFalse(received.contains("GaiaKey@"));
        daemon.destroy();
        // Destroying the daemon must leave no PackageReceiver registered.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver instanceof PackageReceiver);
        }
    }

    @Test
    public void notAskingShowsDaemonAndStartsInnerServiceWhileAccessIsOff() {
        // Turns off the path that asks the user for listener access.
        GuestContextProvider.get().setAskNotificationObserver(false);
        // another app's listener access is not the app's
        grantListenerAccess("com.other.app");
        // Cleared so the only started service seen is the one this create triggers.
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(HostSupervisorDaemonService.class).create();
        assertNotNull(shadowOf(nm).getNotification(1001));
        // With asking off, missing access does not hold back the daemon: notification 1001 is
        // posted and InnerService is started.
        assertEquals(HostSupervisorDaemonService.InnerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
