/*
 * Exercises GuestActivityManager against guest packages that install registers both with
 * Robolectric's package manager and with GuestAppService. Covered are started and bound services
 * with their foreground notifications, broadcast permission checks and redirection into shell
 * intents, static receivers, pending intents aimed at shell components, the guest process
 * lifecycle, shell-hosted activities, providers and badge callbacks. Guest work is delivered
 * through the main looper, so tests call idle between a request and checks of its effect. A custom
 * PendingIntent shadow gives each PendingIntent its own Binder target, which the manager uses as
 * the sender's key.
 */
package com.seltatra.gaia.server.am;

import static com.seltatra.gaia.GuestConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;

import com.seltatra.gaia.HostApps;
import com.seltatra.gaia.HostApps.Connection;
import com.seltatra.gaia.client.GuestClientCallback;
import com.seltatra.gaia.client.stub.GuestServiceStub;
import com.seltatra.gaia.intent.ServiceShellRedirector;
import com.seltatra.gaia.naked.compat.android.app.PendingIntentCompat2;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.notification.NotificationIdAllocator;
import com.seltatra.gaia.server.pm.PackageResolver;
import com.seltatra.gaia.service.GuestAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GuestActivityManagerTest.ShadowTargetedPendingIntent.class)
public class GuestActivityManagerTest {
    private static final String PING = "test.PING";
    private static final int AUTO = Context.BIND_AUTO_CREATE;
    private final GuestActivityManager am = GuestActivityManager.getInstance();

    /** Gives Robolectric's PendingIntents the IIntentSender Binder a host system's have. */
    @Implements(PendingIntent.class)
    public static class ShadowTargetedPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context c, int code, Intent intent, int flags, Bundle options) {
            return target(ShadowPendingIntent.getActivity(c, code, intent, flags, options));
        }

        @Implementation
        protected static PendingIntent getBroadcast(Context c, int code, Intent intent, int flags) {
            return target(ShadowPendingIntent.getBroadcast(c, code, intent, flags));
        }

        @Implementation
        protected static PendingIntent getService(Context c, int code, Intent intent, int flags) {
            return target(ShadowPendingIntent.getService(c, code, intent, flags));
        }

        /**
         * Robolectric's PendingIntent may have no mTarget, or one without a binder; a fresh Binder
         * wrapped as IIntentSender gives each instance a distinct binder that tests pass to the
         * manager as the sender token.
         */
        private static PendingIntent target(PendingIntent pi) {
            IInterface target = ReflectionHelpers.getField(pi, "mTarget");
            if (target == null || target.asBinder() == null) {
                ReflectionHelpers.setField(pi, "mTarget", IIntentSender.Stub.asInterface(new Binder()));
            }
            return pi;
        }
    }

    /**
     * Finish hook for handleStaticBroadcast: it only records that the pending result was finished,
     * instead of acting on a real broadcast.
     */
    static class Result extends PendingResultData {
        boolean finished;

        Result() {
            super(null);
        }

        @Override
        public void finish() {
            finished = true;
        }
    }

    /**
     * Registers pkg with launcher activity Main, service Svc, receiver Rcv filtering PING and
     * provider Prov with authority pkg.auth, each named pkg.<cls>, then installs it as a guest.
     */
    private static String install(String pkg) {
        HostApps.install(pkg, pkg);
        ShadowPackageManager pm = shadowOf(ctx().getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(pm.addActivityIfNotPresent(cn(pkg, "Main")).getComponentName(), launcher);
        pm.addServiceIfNotPresent(cn(pkg, "Svc"));
        pm.addIntentFilterForReceiver(pm.addReceiverIfNotPresent(cn(pkg, "Rcv")).getComponentName(),
                new IntentFilter(PING));
        ProviderInfo prov = pm.addProviderIfNotPresent(cn(pkg, "Prov"));
        prov.authority = pkg + ".auth";
        // Registered again so the package manager records the changed authority.
        pm.addOrUpdateProvider(prov);
        // Skips installPackage when GuestAppService already knows the package.
        if (GuestAppService.get().getGuestApp(pkg) == null) GuestAppService.get().installPackage(pkg, 0);
        return pkg;
    }

    private static ComponentName cn(String pkg, String cls) {
        return new ComponentName(pkg, pkg + "." + cls);
    }

    private static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent svc(String pkg) {
        return new Intent().setComponent(cn(pkg, "Svc"));
    }

    private static int vuid(String pkg) {
        return GuestAppService.get().getGuestApp(pkg).appId;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent guestOf(Intent shell) {
        return ServiceShellRedirector.getGuestIntent(shell);
    }

    /**
     * Searches up to 99 running services for the package's guest uid and returns the Svc entry, or
     * null once that service has stopped.
     */
    private ActivityManager.RunningServiceInfo running(String pkg) {
        for (ActivityManager.RunningServiceInfo i : am.getRunningServices(99, 0, vuid(pkg)).getList()) {
            if (i.service.equals(cn(pkg, "Svc"))) return i;
        }
        return null;
    }

    private static ProcessRecordG proc(String name, int vuid) {
        return RunningData.getInstance().findProcess(name, vuid);
    }

    /**
     * Creates the package's main process record and returns its client binder, which bind calls
     * take as the caller.
     */
    private IBinder client(String pkg) {
        am.initGuestProcess(pkg, null, vuid(pkg));
        return proc(pkg, vuid(pkg)).getClient().asBinder();
    }

    @Test
    public void startedServiceGoesForegroundAndStops() {
        String pkg = install("g.start");
        assertEquals(cn(pkg, "Svc"), am.startGuestService(null, svc(pkg), 0));
        // The second start makes 2 the last start id, which both stop-by-token checks below depend
        // on.
        am.startGuestService(null, svc(pkg), 0);
        idle();
        assertTrue(running(pkg).started);
        Intent shell = am.retrieveServiceShellIntent(svc(pkg), 0);
        ServiceRecord r = (ServiceRecord) ServiceShellRedirector.getToken(shell);
        // The shell class name ends in $Guest followed by the record's vpid, so each running guest
        // service gets its own shell class.
        assertEquals(SHELL_SERVICE_CLASS + "$Guest" + r.vpid, shell.getComponent().getClassName());
        // Stopping with start id 1 fails because the last start was id 2, and the service keeps
        // running.
        assertFalse(am.stopGuestServiceToken(null, r, 1, 0));
        // These arguments make the manager log one ErrorReporter entry, which the next line
        // counts.
        am.serviceDoneExecuting(r, 1, 2, 42);
        assertEquals(1, ShadowLog.getLogsForTag("ErrorReporter").size());
        Notification n1 = new Notification(), n2 = new Notification();
        ShadowNotificationManager nm = shadowOf((NotificationManager) ReflectionHelpers.getField(am,
                "notificationManager"));
        NotificationIdAllocator ids = NotificationIdAllocator.getInstance();
        // Guest ids 5 and 6 map to separate host ids for the same package and user 7, while the
        // tag derived for id 5 also serves id 6.
        int id5 = ids.mapNotificationId(5, pkg, null, 7), id6 = ids.mapNotificationId(6, pkg, null, 7);
        String tag = ids.mapNotificationTag(id5, pkg, null, 7);
        am.setServiceForeground(null, r, 5, n1, false, 7);
        assertSame(n1, nm.getNotification(tag, id5));
        // Moving foreground to a new id cancels the notification posted under the previous one.
        am.setServiceForeground(null, r, 6, n2, false, 7);
        assertNull(nm.getNotification(tag, id5));
        assertSame(n2, nm.getNotification(tag, id6));
        // A null notification with the remove flag set cancels what was shown, leaving the manager
        // with no notifications.
        am.setServiceForeground(null, r, 0, null, true, 7);
        assertEquals(0, nm.size());
        // Id 2 matches the last start, so this stop succeeds and the service is gone after idle.
        assertTrue(am.stopGuestServiceToken(null, r, 2, 0));
        idle();
        assertNull(running(pkg));
    }

    @Test
    public void connectionsGetPublishedBinderAndRebind() throws Exception {
        String pkg = install("g.bind");
        IBinder client = client(pkg);
        Connection a = new Connection(), b = new Connection(), c = new Connection();
        // A successful bind returns 1, but the binder reaches the connection only after idle.
        assertEquals(1, am.bindGuestService(client, null, svc(pkg), a, AUTO, 0));
        idle();
        // The published binder's descriptor is pkg.Svc, showing it came from the guest's own
        // service.
        assertEquals(pkg + ".Svc", a.service.getInterfaceDescriptor());
        am.startGuestService(null, svc(pkg), 0);
        // Once a binder is published, later binds for the same intent get it straight away,
        // without waiting for idle.
        am.bindGuestService(client, null, svc(pkg), b, AUTO, 0);
        assertSame(a.service, b.service);
        assertSame(a.service, am.peekService(svc(pkg), 0));
        assertTrue(am.unbindGuestService(a));
        assertTrue(am.unbindGuestService(b));
        idle();
        ServiceRecord r = (ServiceRecord) ServiceShellRedirector.getToken(am.retrieveServiceShellIntent(svc(pkg), 0));
        ConnectionRecord cr = r.bindings.get(new Intent.FilterComparison(svc(pkg)));
        // After both unbinds, the started service stays up and its binding for this intent is
        // marked doRebind; the next bind clears the mark and returns the same binder.
        assertTrue(cr.doRebind);
        am.bindGuestService(client, null, svc(pkg), c, AUTO, 0);
        assertSame(a.service, c.service);
        assertFalse(cr.doRebind);
        // With c still bound, stopping returns 0 and the service is removed only after c unbinds,
        // as the null peekService then shows.
        assertEquals(0, am.stopGuestService(null, svc(pkg), 0));
        assertTrue(am.unbindGuestService(c));
        idle();
        assertNull(am.peekService(svc(pkg), 0));
        // Unbinding a connection that was already released returns false.
        assertFalse(am.unbindGuestService(a));
        // A component no guest declares: start returns null, bind returns 0 and no process record
        // is created.
        Intent none = new Intent().setClassName("not.guest", "not.guest.Svc");
        assertNull(am.startGuestService(null, none, 0));
        assertEquals(0, am.bindGuestService(client, null, none, a, AUTO, 0));
        assertNull(proc("not.guest", 0));
    }

    @Test
    public void broadcastsArePermittedRedirectedAndSent() {
        String pkg = install("g.bc");
        int uid = vuid(pkg);
        Intent widget = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg));
        // Each case must throw SecurityException: boot completed, a package removal sent by the
        // guest, a widget update with no caller package, and a widget update aimed at another
        // package's component.
        for (Object[] c : new Object[][]{{new Intent(Intent.ACTION_BOOT_COMPLETED), pkg}, {removed, pkg},
                {widget, null}, {new Intent(widget).setClassName("other", "other.W"), pkg}}) {
            assertThrows(SecurityException.class, () -> am.broadcastIntent((Intent) c[0], null, uid, 1, (String) c[1]));
        }
        // The same widget update with the guest as caller is allowed and redirected to that
        // package.
        assertEquals(pkg, guestOf(am.broadcastIntent(widget, null, uid, 1, pkg)).getPackage());
        // Shortcut install requests yield null, so no redirected intent exists.
        assertNull(am.broadcastIntent(new Intent("com.android.launcher.action.INSTALL_SHORTCUT"), null, uid, 1, pkg));
        // Adding 100000 to the uid puts the sender in user 1, which the shell intent records as
        // its vuser id.
        Intent ping = am.broadcastIntent(new Intent(PING), null, 100000 + uid, 1, pkg);
        assertEquals(PING, guestOf(ping).getAction());
        assertEquals(1, ServiceShellRedirector.getVuserId(ping));
        client(pkg);
        // A package-removed broadcast sent as uid 1000 kills the running guest process of that
        // package.
        am.broadcastIntent(removed, null, 1000, 1, null);
        assertNull(proc(pkg, uid));
        // A broadcast no guest receiver matches does not restart the process.
        am.sendBroadcastAsUser(new Intent("test.OTHER"), 0);
        idle();
        assertNull(proc(pkg, uid));
        am.sendBroadcastAsUser(new Intent(PING), 0);
        am.sendBroadcastAsUser(new Intent(PING).setPackage("not.guest"), 0);
        am.sendPackageAdded("host.app", 10123, false);
        // Three host broadcasts are recorded, with PING second and the package-added forward
        // third; the PING aimed at not.guest adds none.
        List<Intent> sent = shadowOf(ctx()).getBroadcastIntents();
        assertEquals(3, sent.size());
        assertEquals(PING, guestOf(sent.get(1)).getAction());
        assertEquals(Intent.ACTION_PACKAGE_ADDED, guestOf(sent.get(2)).getAction());
        // Delivering PING restarted the guest process, and its receiver logs exactly one
        // onReceive.
        idle();
        assertNotNull(proc(pkg, uid));
        assertEquals(1, ShadowLog.getLogsForTag("GuestProcessClient").stream()
                .filter(l -> l.msg.contains("onReceive " + cn(pkg, "Rcv"))).count());
    }

    @Test
    public void staticReceiverGetsBroadcast() {
        String pkg = install("g.rcv");
        // Resolves the guest's own Rcv declaration to hand to handleStaticBroadcast.
        ActivityInfo rcv = PackageResolver.getInstance().queryReceivers(new Intent(PING).setPackage(pkg), 0)
                .get(0).activityInfo;
        Result result = new Result();
        // The pending result stays open until the main looper runs the delivery, and is finished
        // afterwards.
        am.handleStaticBroadcast(vuid(pkg), rcv, am.broadcastIntent(new Intent(PING), null, 0, 1, pkg), result);
        assertNotNull(proc(pkg, vuid(pkg)));
        assertFalse(result.finished);
        idle();
        assertTrue(result.finished);
        // A copy moved to a non-guest package: nothing can receive it, so the result is finished
        // at once.
        ActivityInfo none = new ActivityInfo(rcv);
        none.packageName = none.processName = "not.guest";
        Result inactive = new Result();
        am.handleStaticBroadcast(vuid(pkg), none, new Intent(PING), inactive);
        assertTrue(inactive.finished);
    }

    @Test
    public void pendingIntentsTargetShells() throws Exception {
        String pkg = install("g.pi");
        // Indexed by pending-intent type: 1 maps to the receiver shell, 2 to the activity shell, 4
        // and 5 to the service shell; 0 and 3 have no entry.
        String[] shells = {null, SHELL_RECEIVER_CLASS, SHELL_ACTIVITY_CLASS, null,
                SHELL_SERVICE_CLASS, SHELL_SERVICE_CLASS};
        for (int type : new int[]{1, 2, 4, 5}) {
            Intent[] guest = {new Intent(PING).setPackage(pkg)};
            PendingIntent pi = am.getPendingIntent(type, 0, pkg, null, 0, guest, null, PendingIntent.FLAG_IMMUTABLE, null);
            Intent shell = shadowOf(pi).getSavedIntent();
            IBinder target = PendingIntentCompat2.Util.getMTarget(pi).asBinder();
            PendingIntentRecord r = am.getPendingIntentRecord(target);
            assertEquals(shells[type], shell.getComponent().getClassName());
            // The shell intent's action is the record's uuid, which findPendingIntent maps back to
            // the same record.
            assertEquals(r.getUuid(), shell.getAction());
            assertSame(r, am.findPendingIntent(r.getUuid()));
            assertEquals(PING, guestOf(shell).getAction());
            assertEquals(pkg, am.getAppPackage(target));
            assertEquals(vuid(pkg), am.getUidForIntentSender(target));
            assertTrue(am.isIntentSenderTargetedToPackage(target));
            // Stores fill-in data for this sender; calling fillIn on the stored info applies the
            // k=type extra to the guest intent.
            am.addPendingIntentSend(target, new Intent().putExtra("k", type), null, null, null, 0, 0, 0, null);
            assertEquals(type, am.findPendingIntentSendInfo(r.getUuid()).fillIn(guest[0]).getIntExtra("k", 0));
            // After cancel, the target no longer maps to any package.
            am.cancelIntentSender(target);
            assertNull(am.getAppPackage(target));
        }
        // Type 3 has no shell, so no PendingIntent is created.
        assertNull(am.getPendingIntent(3, 0, pkg, null, 0, new Intent[]{new Intent(PING)}, null, 0, null));
        shadowOf(ctx()).clearStartedServices();
        // Sending a service pending intent starts the service shell stub with the redirected
        // intent.
        am.getPendingIntent(4, 0, pkg, null, 0, new Intent[]{svc(pkg)}, null, PendingIntent.FLAG_IMMUTABLE, null).send();
        Intent fired = shadowOf(ctx()).getNextStartedService();
        // The stub forwards start id 1 to the guest service record.
        Robolectric.buildService(GuestServiceStub.class, fired).create().startCommand(0, 1);
        ServiceRecord r = (ServiceRecord) ServiceShellRedirector.getToken(am.retrieveServiceShellIntent(svc(pkg), 0));
        assertEquals(1, r.getLastStartId());
        // With an action that matches no pending-intent uuid, the stub forwards nothing and the
        // last start id stays 1.
        Robolectric.buildService(GuestServiceStub.class, fired.setAction("unknown")).create().startCommand(0, 2);
        assertEquals(1, r.getLastStartId());
    }

    @Test
    public void processStartsReadiesAndDies() throws Exception {
        String pkg = install("g.proc");
        String name = pkg + ":remote";
        // Starts a guest process named pkg:remote; it counts as running only after the main looper
        // handles its readiness.
        am.initGuestProcess(pkg, name, vuid(pkg));
        int pid = proc(name, vuid(pkg)).getPid();
        assertEquals(vuid(pkg), am.getGuestUid(pid));
        assertFalse(am.isGuestRunning(pid));
        idle();
        assertTrue(am.isGuestRunning(pid));
        assertEquals(Arrays.asList(pkg), am.getPackageList(pid));
        assertEquals(name, am.getProcessName(pid));
        assertEquals(pkg, am.getProcessPackage(pid));
        // Host process list with one host process whose pid matches the guest's and one unrelated
        // process with pid -1; only the first is reported, under the guest process name.
        shadowOf((ActivityManager) ctx().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new RunningAppProcessInfo(HOST_PKG + ":p0", pid, null), new RunningAppProcessInfo("o", -1, null)));
        List<RunningAppProcessInfo> procs = am.getRunningProcesses();
        assertEquals(1, procs.size());
        assertEquals(name, procs.get(0).processName);
        // killPackage drops the process record for that pid.
        am.killPackage(pkg, 0);
        assertNull(am.getGuestProcessInfo(pid));
    }

    @Test
    public void activityRunsInShellWhenProcessReady() {
        String pkg = install("g.act");
        ComponentName main = cn(pkg, "Main");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ShadowApplication app = shadowOf(ctx());
        // Returns 0 but launches nothing until the guest process becomes ready during idle.
        assertEquals(0, am.startActivity(launch, null, null, null, 0));
        assertNull(app.getNextStartedActivity());
        idle();
        Intent shell = app.getNextStartedActivity();
        assertEquals(SHELL_ACTIVITY_CLASS, shell.getComponent().getClassName());
        assertEquals(main, guestOf(shell).getComponent());
        // The token carried by the shell intent identifies the activity record in later calls.
        IBinder token = ServiceShellRedirector.getToken(shell);
        assertTrue(am.hasRunningBinder(token));
        assertEquals(pkg, am.getPackageForToken(token));
        // Attaching to task 7 makes Main that task's base activity.
        am.attachToProcess(token, 7);
        assertEquals(main, am.getTaskInfo(7).baseActivity);
        // Starting from the first activity's token records it as the caller of the new one.
        am.startActivity(new Intent().setComponent(main), null, token, null, 0);
        IBinder second = ServiceShellRedirector.getToken(app.getNextStartedActivity());
        assertEquals(main, am.getCallingActivity(second));
        assertEquals(pkg, am.getCallingPackage(second));
        am.finishActivity(second);
        assertFalse(am.hasRunningBinder(second));
        // Killing the package ends its remaining activity records.
        am.killPackage(pkg, 0);
        assertFalse(am.hasRunningBinder(token));
        // A component outside every guest makes startActivity return -91.
        assertEquals(-91, am.startActivity(new Intent().setClassName("not.guest", "X"), null, null, null, 0));
    }

    @Test
    public void providerBinderComesFromItsProcess() throws Exception {
        String pkg = install("g.prov");
        ProviderInfo info = ctx().getPackageManager().getProviderInfo(cn(pkg, "Prov"), 0);
        // The binder comes from the guest process and reports the provider's authority as its
        // descriptor.
        IBinder provider = am.getContentProvider(0, info);
        assertEquals(pkg + ".auth", provider.getInterfaceDescriptor());
        ProviderInfo none = new ProviderInfo(info);
        none.packageName = none.processName = "not.guest";
        assertNull(am.getContentProvider(0, none));
        am.removeContentProvider(provider);
        // After removal, a new request yields a new binder instead of the removed one.
        assertNotSame(provider, am.getContentProvider(0, info));
    }

    @Test
    public void badgeChangesReachClient() throws Exception {
        List<Integer> counts = new ArrayList<>();
        // An update made before any client is set is kept and delivered once setGuestClient runs,
        // so the counts arrive as 3, then 5.
        am.updateBadge(new BadgerInfo("g.badge", 3));
        am.setGuestClient(new GuestClientCallback.GuestClientCallbackStub() {
            @Override
            public void onBadgerChanged(List<BadgerInfo> infos) {
                for (BadgerInfo i : infos) counts.add(i.badgerCount);
            }
        });
        am.updateBadge(new BadgerInfo("g.badge", 5));
        assertEquals(Arrays.asList(3, 5), counts);
    }
}
