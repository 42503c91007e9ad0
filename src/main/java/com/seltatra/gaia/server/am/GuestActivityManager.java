/*
 * Serves guest apps as their activity manager inside a host process. Activity starts, token
 * lookups and receiver registration go to ServiceBinderRouter. Process, activity, service and
 * connection records are tracked in the shared RunningData singleton. A guest service follows one
 * path: retrieveServiceRecord finds or creates its ServiceRecord, bringUpService ensures the
 * process and schedules create, bindings and start arguments, publishService hands the returned
 * binder to every matching client, and removeConnection and bringDownService unwind it. Most
 * service-state methods lock on this instance, while process listing and binding-done use
 * RunningData's read/write lock. Guest pending intents are wrapped in host shell components keyed
 * by a uuid and recorded in PendingIntentRegistry.
 */
package com.seltatra.gaia.server.am;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.client.GuestAppClient;
import com.seltatra.gaia.client.GuestClientCallback;
import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.client.broadcast.GuestActionFilter;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.stub.GuestCaller;
import com.seltatra.gaia.client.stub.GuestServiceConnection;
import com.seltatra.gaia.helper.compat.bit32bit64.ProcessListCompat;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.GuestLog;
import com.seltatra.gaia.intent.IntentRedirector;
import com.seltatra.gaia.intent.ServiceShellRedirector;
import com.seltatra.gaia.naked.compat.android.app.PendingIntentCompat2;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.GuestProcessIdentity;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.remote.ShellIntentBuilder;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.GuestServiceStarter;
import com.seltatra.gaia.server.IActivityManager;
import com.seltatra.gaia.server.LocalServiceHolder;
import com.seltatra.gaia.server.ServiceOrchestrator;
import com.seltatra.gaia.server.notification.NotificationIdAllocator;
import com.seltatra.gaia.server.pm.PackageResolver;
import com.seltatra.gaia.server.pm.PackageSettingG;

import lib.common.core.utils.ApiLevelChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

/**
 * Singleton: the private constructor leaves INSTANCE, created when the class loads, as the only
 * object, and callers reach it through getInstance or the "activity" service holder.
 */
public class GuestActivityManager extends IActivityManager.Stub {

    private static final boolean DEBUG = true;

    private static final String TAG = LogTag.of(GuestActivityManager.class);

    /**
     * Created eagerly at class load, so the field initializers below, including the notification
     * manager lookup through GuestContextProvider, run then; the provider's context must already
     * be available when this class is first touched.
     */
    private static final GuestActivityManager INSTANCE = new GuestActivityManager();

    /**
     * Registers the singleton under the name "activity" and hands it releaseResources as a
     * callback, which releases the service starter, the notification id allocator and the package
     * resolver services.
     */
    private static final LocalServiceHolder activityService = new LocalServiceHolder(
            "activity", INSTANCE, INSTANCE::releaseResources);

    /**
     * Shared registry of guest processes, activities, services and connections; its read/write
     * lock guards getRunningProcesses and guestAppDoneBinding, while the service methods here lock
     * on this instance instead.
     */
    private final RunningData runningData = RunningData.getInstance();
    /**
     * Receives this instance so that the router and this class can call each other; all activity,
     * intent, token and receiver calls are delegated to it with the user id moved to the first
     * argument.
     */
    private final ServiceBinderRouter serviceRouter = new ServiceBinderRouter(this);
    /**
     * Looked up once from the host context, so every foreground notification of a guest service is
     * posted and cancelled under the host's identity, with ids and tags mapped by
     * NotificationIdAllocator.
     */
    private NotificationManager notificationManager = (NotificationManager)
            GuestContextProvider.get().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    private final PendingIntentRegistry pendingIntentRegistry = new PendingIntentRegistry();
    /**
     * Badge state per guest package name; the first report for a package is stored as the object
     * itself and later reports only overwrite its count.
     */
    private ConcurrentHashMap<String, BadgerInfo> badgerInfos = new ConcurrentHashMap<>();
    /**
     * Stays null until setGuestClient is called; notifyBadgerChanged does nothing while it is null
     * or its binder is dead.
     */
    private GuestClientCallback guestClient = null;

    private GuestActivityManager() {
    }

    /**
     * Used by resolveActivity so that a content: data URI can be resolved to a MIME type before
     * intent matching.
     */
    private static ContentResolver getAppContentResolver() {
        return GuestContextProvider.get().getContext().getContentResolver();
    }

    public static GuestActivityManager getInstance() {
        return GuestActivityManager.INSTANCE;
    }

    public static ServiceOrchestrator getActivityService() {
        return activityService;
    }

    /**
     * Release callback passed to the "activity" holder; it releases the three dependent services
     * in this fixed order.
     */
    private void releaseResources() {
        GuestServiceStarter.getService().release();
        NotificationIdAllocator.getService().release();
        PackageResolver.getService().release();
    }

    private static void shutdown() {
        getActivityService().release();
    }

    @Override
    public int sendIntent(Intent intent, IBinder whoThread,
                          String resolvedType, int requestCode,
                          Bundle options, int userId
    ) {

        // The argument order differs between the two sides: the router takes userId first.
        return serviceRouter.sendIntent(userId, intent, whoThread, resolvedType, requestCode, options);
    }

    @Override
    public int startActivity(Intent intent, IBinder theSelf,
                             IBinder resultTo, Bundle options,
                             int userId) {

        return serviceRouter.startActivity(userId, intent, theSelf, resultTo, options);
    }

    @Override
    public void finishActivity(IBinder theSelf) {

        serviceRouter.finishActivity(theSelf);
    }

    @Override
    public GuestProcessInfo getGuestProcessInfo(int pid) {
        return runningData.getGuestProcessInfo(pid);
    }

    @Override
    public int getGuestUid(int pid) {
        // Unlike the lookups below, this does not check isReady, so a record that is still
        // starting already reports its vuid; an unknown pid yields 0.
        ProcessRecordG processRecordG = runningData.findProcessByPid(pid);
        if (processRecordG == null) return 0;
        return processRecordG.vuid;
    }

    @Override
    public List<String> getPackageList(int pid) {
        ProcessRecordG processRecordG = runningData.findProcessByPid(pid);
        // The copy keeps callers from changing the record's pkgList; both a missing and a
        // not-yet-ready process give an empty list rather than null.
        if (processRecordG == null || !processRecordG.isReady()) return Collections.emptyList();
        return new ArrayList<>(processRecordG.pkgList);
    }

    @Override
    public String getProcessPackage(int pid) {
        ProcessRecordG processRecordG = runningData.findProcessByPid(pid);
        if (processRecordG == null || !processRecordG.isReady()) return null;
        return processRecordG.packageName;
    }

    @Override
    public String getProcessName(int pid) {
        ProcessRecordG processRecordG = runningData.findProcessByPid(pid);
        if (processRecordG == null || !processRecordG.isReady()) return null;
        return processRecordG.processName;
    }

    @Override
    public void killPackage(String pkgName, int vuserId) {
        GProcessSupervisorProvider.killPackage(pkgName, vuserId);
    }

    /**
     * Starts from the host's real process list and rewrites it so that callers see guest
     * identities. For example, a host process entry with pid 1234 whose guest record has
     * processName "app:remote" is renamed to "app:remote" and gets the guest pkgList, while an
     * entry with no ready guest record is dropped.
     */
    @Override
    public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() throws RemoteException {
        List<ActivityManager.RunningAppProcessInfo> procs = ProcessListCompat.getRunningAppProcesses();
        // The read lock keeps RunningData from changing while each pid is matched, so a process
        // that dies mid-scan cannot be half-applied.
        Lock readLock = runningData.getLock().readLock();
        readLock.lock();
        try {
            Iterator<ActivityManager.RunningAppProcessInfo> it = procs.iterator();
            while (it.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = it.next();
                ProcessRecordG r = runningData.findProcessByPid(info.pid);
                if (r != null && r.isReady()) {
                    String pname = r.processName;
                    // pkgList is copied before conversion so that the array reflects one moment of
                    // the record's list.
                    ArrayList<String> pkgList = new ArrayList<>(r.pkgList);
                    GuestLog.debugFormat(TAG, "processName changed from '%s' to '%s'",
                            info.processName, pname);
                    info.processName = pname;
                    info.pkgList = pkgList.toArray(new String[pkgList.size()]);
                } else {
                    GuestLog.debugFormat(TAG, "processName=%s(%d) removed",
                            info.processName, info.pid);
                    // Any pid without a ready guest record is dropped through the iterator, so the
                    // returned list holds only guest processes.
                    it.remove();
                }
            }
        } finally {
            readLock.unlock();
        }
        return procs;
    }

    @Override
    public ParceledListSliceG<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int vuid) {
        return runningData.getRunningServices(maxNum, flags, vuid);
    }

    @Override
    public Intent retrieveServiceShellIntent(Intent intent, int vuid) {
        ServiceRecord serviceRecord = retrieveServiceRecord(intent, vuid, "retrieveServiceShellIntent", true);
        if (serviceRecord == null) return null;
        return ServiceShellRedirector.buildShellIntent(intent, intent.getType(), serviceRecord.serviceInfo,
                serviceRecord.vpid, serviceRecord);
    }

    /**
     * Returns -1 when the calling process is unknown, 0 when the caller activity, the service or
     * its bring-up cannot be resolved, and 1 once the binding is recorded. Being recorded does not
     * mean the binder has been delivered yet, because that may happen later in publishService.
     */
    @Override
    public int bindGuestService(IBinder clientToken, IBinder resultCaller, Intent service,
                                GuestServiceConnection connCaller, int flags, int vuid) {
        GuestLog.infoFormat(TAG, "bindGuestService: %s", service);
        GuestLog.debugFormat(TAG, "bindGuestService callingUid=%d callingPid=%d",
                Binder.getCallingUid(), Binder.getCallingPid());
        // Locks on this instance, which orders it against start, stop, unbind, publish and
        // process-death handling, since these all change the same ServiceRecord and
        // ConnectionRecord state.
        synchronized (this) {
            ProcessRecordG callerApp = runningData.findProcessByToken(clientToken);
            if (callerApp == null) {
                GuestLog.failFormat(TAG, "bindGuestService callerApp record not found: %s", clientToken);
                return -1;
            }
            ActivityRecordG callerActivity = null;
            // resultCaller is optional. When it is given but names no known activity, the bind is
            // refused with 0 before any record is created.
            if (resultCaller != null) {
                callerActivity = runningData.findActivityRecord(resultCaller);
                if (callerActivity == null) {
                    GuestLog.failFormat(TAG, "bindGuestService callerActivity record not found: %s", resultCaller);
                    return 0;
                }
            }
            ServiceRecord targetServiceRecord = retrieveServiceRecord(service, vuid, "bindGuestService", true);
            if (targetServiceRecord == null) return 0;
            final ComponentName comp = ComponentUtils.toComponentName(targetServiceRecord.serviceInfo);
            // The holder ties this intent on the target service to the calling process; its
            // intentBinding is the ConnectionRecord shared by every client that binds with a
            // filter-equal intent.
            final ServiceConnectionHolder connectionHolder = targetServiceRecord.retrieveAppBinding(service, callerApp);
            final ConnectionBinding binding = new ConnectionBinding(connectionHolder, callerActivity, connCaller, flags);
            // The binding is added to RunningData before any bring-up, so the requestAllBindings
            // run inside bringUpService already sees this caller on the connection.
            runningData.addConnection(binding);
            // Only BIND_AUTO_CREATE starts the service. Without it the binding waits, and a later
            // start or an auto-create bind from another client ends in publishService, which
            // notifies this connection.
            if ((flags & Context.BIND_AUTO_CREATE) != 0) {
                ComponentName name = bringUpService(targetServiceRecord, service, vuid, false);
                if (name == null) return 0;
            }
            final ConnectionRecord connectionRecord = connectionHolder.intentBinding;
            // Takes the fast path when the service is created and its binder has already arrived:
            // the cached binder is delivered at once. When this caller is the only app on the
            // intent and unbindFinished had set doRebind, a rebind is scheduled so that the
            // service sees the client come back.
            if (targetServiceRecord.app != null && targetServiceRecord.createRealTime > 0L
                    && connectionRecord.received) {
                notifyConnection(binding.conn, comp, connectionRecord.binder, false);
                if (connectionRecord.apps.size() == 1 && connectionRecord.doRebind) {
                    requestServiceBinding(targetServiceRecord, connectionRecord, true);
                }
            } else if (!connectionRecord.requested) {
                requestServiceBinding(targetServiceRecord, connectionRecord, false);
            }
            return 1;
        }
    }

    @Override
    public boolean isTokenValid(IBinder token) {
        // service tokens are the ServiceRecord binders themselves
        return token instanceof ServiceRecord;
    }

    @Override
    public boolean hasRunningBinder(IBinder token) {
        // True when the router knows an activity for the token; it says nothing about services or
        // receivers.
        return serviceRouter.findActivity(token) != null;
    }

    @Override
    public ComponentName getActivityComponent(IBinder token) {
        return serviceRouter.getActivityComponent(token);
    }

    @Override
    public String getCallingPackage(IBinder token) {
        return serviceRouter.getCallingPackage(token);
    }

    @Override
    public String getPackageForToken(IBinder token) {
        return serviceRouter.getPackageForToken(token);
    }

    @Override
    public int getUidForIntentSender(IBinder token) {
        // An unknown token yields -1. Otherwise the uid is looked up by the package name stored in
        // the record, with flags 0.
        PendingIntentRecord record = pendingIntentRegistry.getRecord(token);
        return record != null ? PackageResolver.getInstance().getPackageUid(record.getPackageName(), 0) : -1;
    }

    @Override
    public int getProcessId(IBinder token) {
        return serviceRouter.getProcessId(token);
    }

    @Override
    public boolean isIntentSenderTargetedToPackage(IBinder token) throws RemoteException {
        // Returns false for an unknown token, for a record without intents, and as soon as any
        // intent sets both a package and a component; every other case returns true.
        PendingIntentRecord record = pendingIntentRegistry.getRecord(token);
        if (record == null) {
            return false;
        }

        Intent[] intents = record.getIntents();
        if (intents == null) {
            return false;
        }

        for (Intent intent : intents) {
            if (intent.getPackage() != null && intent.getComponent() != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ComponentName startGuestService(IBinder token, Intent service, int vuserId) {
        synchronized (this) {
            ServiceRecord r = retrieveServiceRecord(service, vuserId, "startGuestService", true);
            if (r == null) {
                return null;
            }
            return bringUpService(r, service, vuserId, true);
        }
    }

    @Override
    public int stopGuestService(IBinder token, Intent service, int vuserId) {
        synchronized (this) {
            // With create set to false, stopping a service that was never started does not leave a
            // new record behind. The result is 0 when bringDownService keeps the service because
            // auto-create bindings remain.
            ServiceRecord r = retrieveServiceRecord(service, vuserId, "stopGuestService", false);
            if (r == null) return 0;
            r.startRequested = false;
            return bringDownService(r) ? 1 : 0;
        }
    }


    @Override
    public boolean stopGuestServiceToken(ComponentName compName,
                                         IBinder token,
                                         int startId,
                                         int vuserId) {
        synchronized (this) {
            // The token must be the ServiceRecord binder handed to the guest. A token of any other
            // type yields null, so the call returns false.
            ServiceRecord r = toServiceRecord(token);
            GuestLog.infoFormat(TAG, "stopGuestServiceToken resolved serviceRecord: %s", r);
            // startId -1 stops the service unconditionally. Any other value must equal the last
            // issued start id, so after starts 1 and 2 a stopSelf(1) returns false and the service
            // keeps running.
            if (r == null || (r.getLastStartId() != startId && startId != -1)) {
                return false;
            }
            r.startRequested = false;
            return bringDownService(r);
        }
    }

    @Override
    public IBinder peekService(Intent service, int vuserId) {
        synchronized (this) {
            final ServiceInfo serviceInfo = resolveService(service, vuserId);
            if (serviceInfo == null) {
                GuestLog.warnFormat(TAG, "peekService serviceInfo not resolved for intent: %s", service);
                return null;
            }
            GuestLog.debugFormat(TAG, "peekService resolved serviceInfo: %s", serviceInfo);

            final ServiceRecord r = runningData.findServiceRecord(serviceInfo, false);
            if (r == null) {
                GuestLog.warnFormat(TAG, "peekService service record not found for serviceInfo: %s", serviceInfo);
                return null;
            }

            // Intent.FilterComparison compares action, data, type, component and categories but
            // not extras, so an intent that differs from the bound one only in extras still finds
            // the binder.
            ConnectionRecord conn = r.bindings.get(new Intent.FilterComparison(service));
            return conn != null ? conn.binder : null;
        }
    }

    public void sendBroadcastAsUser(Intent intent,
                                    int vuserId) {

        // A null result means IntentRedirector dropped the broadcast, in which case nothing is
        // sent and only an info line is logged.
        final Intent redirected = IntentRedirector.redirectBroadcast(intent, vuserId);
        if (redirected == null) {
            GuestLog.infoFormat(TAG, "broadcast intent was canceled by gaia: %s", intent);
            return;
        }
        // The redirected intent is sent from the host context, not from any guest process.
        GuestContextProvider.get().getContext().sendBroadcast(redirected);
    }

    public void broadcastToAll(Intent intent) {
        // Sends with the all-users handle, so the redirector receives that handle's identifier as
        // the user id.
        sendBroadcastForHandle(intent, GaiaUserHandle.VUSER_ALL);
    }

    public void sendBroadcastForHandle(Intent intent,
                                       GaiaUserHandle userHandle) {

        // A null handle is treated as user 0.
        sendBroadcastAsUser(intent, userHandle == null ? 0 : userHandle.getIdentifier());
    }

    private void performStaticBroadcast(final int vuserId,
                                        final ActivityInfo info, Intent intent,
                                        final PendingResultData resultData) {
        synchronized (this) {
            // Finds the receiver's process by name and user, and starts it when it is absent.
            ProcessRecordG app = runningData.findProcess(info.processName, vuserId);
            if (app == null) {
                GuestLog.debugFormat(TAG, "handleStaticBroadcastAsUser process(%s) newly start process", info.processName);
                // handleStaticBroadcast passes a vuid here; getVuserId converts it to a user id
                // before the process is ensured.
                app = GProcessSupervisorProvider.ensureProcess(info, GaiaUserHandle.getVuserId(vuserId));
            }
            GuestLog.infoFormat(TAG, "handleStaticBroadcastAsUser vuid(%s) processRecord(%s) info(%s) for intent: %s",
                    vuserId, app, info, intent);
            // A process without a live application thread cannot receive the broadcast. The
            // pending result is then finished so that the ordered broadcast does not wait on this
            // receiver forever.
            if (app != null && app.getThread() != null) {
                performReceiver(app.getClient(), info, intent, resultData);
            } else {
                GuestLog.warnFormat(TAG, "process(%s) inactive for performStaticReceiver", info.processName);
                if (resultData != null) {
                    resultData.finish();
                }
            }
        }
    }

    private void performReceiver(final GuestAppClient gClient,
                                 final ActivityInfo info, Intent intent,
                                 final PendingResultData resultData) {
        final ComponentName component = ComponentUtils.toComponentName(info);
        try {
            // Any Throwable from the remote call, not only RemoteException, finishes the pending
            // result for the same reason as the inactive-process branch.
            gClient.scheduleReceiver(info.processName, component, intent, resultData);
        } catch (Throwable e) {
            if (resultData != null) resultData.finish();
        }
    }

    public void sendOrderedBroadcastAsUser(Intent intent,
                                           GaiaUserHandle user, String resolvedType, BroadcastReceiver resultReceiver,
                                           Handler scheduler, int initialCode, String initialData,
                                           Bundle initialExtras) {
        // Redirected the same way as sendBroadcastAsUser, with a null user becoming 0. A null
        // redirect drops the broadcast, so resultReceiver is never called in that case.
        final Intent redirected = IntentRedirector.redirectBroadcast(intent, user == null ? 0 : user.getIdentifier());
        if (redirected == null) {
            GuestLog.infoFormat(TAG, "broadcast intent was canceled by gaia: %s", intent);
            return;
        }
        GuestContextProvider.get().getContext().sendOrderedBroadcast(redirected,
                resolvedType,
                resultReceiver,
                scheduler,
                initialCode, initialData, initialExtras);
    }

    @Override
    public Intent broadcastIntent(Intent intent, GuestCaller caller, int vuid, int callingPid, String callerPackage) {
        GuestLog.infoFormat(TAG, "broadcastIntentLocked(vuid:%s): %s", vuid, intent);
        // Works on a copy so the caller's intent is left unchanged. FLAG_RECEIVER_REGISTERED_ONLY
        // limits host delivery to receivers registered at runtime.
        Intent broadcast = new Intent(intent);
        broadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        int vuserId = GaiaUserHandle.getVuserId(vuid);
        // Only a caller whose vuid equals Process.SYSTEM_UID (1000) passes as system; every other
        // guest is checked below.
        boolean isCallerSystem = vuid == Process.SYSTEM_UID;
        String action = broadcast.getAction();
        boolean isProtectedBroadcast = GuestActionFilter.isProtectedBroadcast(action);
        // Non-system callers may not send protected broadcasts at all.
        if (!isCallerSystem) {
            if (isProtectedBroadcast) {
                String msg = "Permission Denial: not allowed to send broadcast " + action + " from pid=" + callingPid
                        + ", uid=" + vuid;
                GuestLog.warnFormat(TAG, msg);
                throw new SecurityException(msg);
            }
            // The two app-widget actions need a known caller package. An explicit component must
            // belong to that package; otherwise the intent is pinned to the caller's package. For
            // example, caller "a.b" sending APPWIDGET_UPDATE with no component ends up with
            // package "a.b".
            if ("android.appwidget.action.APPWIDGET_CONFIGURE".equals(action)
                    || "android.appwidget.action.APPWIDGET_UPDATE".equals(action)) {
                if (callerPackage == null) {
                    String msg = "Permission Denial: not allowed to send broadcast " + action + " from unknown caller.";
                    GuestLog.warnFormat(TAG, msg);
                    throw new SecurityException(msg);
                }
                if (broadcast.getComponent() != null) {
                    if (!broadcast.getComponent().getPackageName().equals(callerPackage)) {
                        String msg = "Permission Denial: not allowed to send broadcast " + action + " to "
                                + broadcast.getComponent().getPackageName() + " from " + callerPackage;
                        GuestLog.warnFormat(TAG, msg);
                        throw new SecurityException(msg);
                    }
                } else {
                    broadcast.setPackage(callerPackage);
                }
            }
        }
        // Package-state actions are reserved for the system caller, and some of them cause side
        // effects here before the broadcast goes out.
        if (action != null) {
            switch (action) {
                case "android.intent.action.UID_REMOVED":
                case "android.intent.action.PACKAGE_REMOVED":
                case "android.intent.action.PACKAGE_CHANGED":
                case "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE":
                case "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE":
                case "android.intent.action.PACKAGES_SUSPENDED":
                case "android.intent.action.PACKAGES_UNSUSPENDED": {
                    if (!isCallerSystem) {
                        String msg = "Permission Denial: " + broadcast.getAction() + " broadcast from " + callerPackage
                                + " (pid=" + callingPid + ", uid=" + vuid + ") requires "
                                + "android.permission.BROADCAST_PACKAGE_REMOVED";
                        GuestLog.warnFormat(TAG, msg);
                        throw new SecurityException(msg);
                    }
                    // Force-stops every package listed in the changed_package_list extra for this
                    // user, then reports the change.
                    if ("android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE".equals(action)) {
                        String[] packages = broadcast.getStringArrayExtra("android.intent.extra.changed_package_list");
                        for (String pkg : packages) {
                            forceStopPackage(pkg, vuserId);
                        }
                        notifyPackagesChanged(1, packages, vuserId);
                    } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)
                            || "android.intent.action.PACKAGE_CHANGED".equals(action)) {
                        // The package name is the URI's scheme-specific part, for example
                        // "package:com.example.app" gives "com.example.app". It is force-stopped
                        // unless DONT_KILL_APP is true.
                        Uri data = broadcast.getData();
                        if (data != null) {
                            String ssp = data.getSchemeSpecificPart();
                            if (ssp != null
                                    && !broadcast.getBooleanExtra("android.intent.extra.DONT_KILL_APP", false)) {
                                forceStopPackage(ssp, vuserId);
                            }
                        }
                    }
                    break;
                }
                // Unlike the cases above, PACKAGE_REPLACED needs no system caller; it only reports
                // the named package.
                case "android.intent.action.PACKAGE_REPLACED": {
                    Uri data = broadcast.getData();
                    if (data != null) {
                        String ssp = data.getSchemeSpecificPart();
                        if (ssp != null) {
                            notifyPackagesChanged(3, new String[]{ssp}, vuserId);
                        }
                    }
                    break;
                }
                case "android.hardware.action.NEW_PICTURE":
                case "android.hardware.action.NEW_VIDEO":
                    broadcast.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    break;
                // Shortcut actions return null, so the caller sends nothing.
                case "android.intent.action.CREATE_SHORTCUT":
                case "com.android.launcher.action.INSTALL_SHORTCUT":
                case "com.android.launcher.action.UNINSTALL_SHORTCUT":
                    return null;
                // These actions get no special handling; they fall through to default and are
                // redirected unchanged.
                case "android.intent.action.PACKAGE_ADDED":
                case "android.intent.action.PACKAGE_DATA_CLEARED":
                case "android.intent.action.TIMEZONE_CHANGED":
                case "android.intent.action.TIME_SET":
                case "android.intent.action.PROXY_CHANGE":
                case "android.security.action.TRUST_STORE_CHANGED":
                default:
                    break;
            }
        }
        // Redirected with the user id derived from vuid, not with the vuid itself.
        return IntentRedirector.redirectBroadcast(broadcast, vuserId);
    }

    @Override
    public void unbindFinished(IBinder token, Intent service, boolean doRebind
    ) {
        synchronized (this) {
            // Looks up the service by its token; a token that is not a ServiceRecord is logged and
            // ignored.
            ServiceRecord r = toServiceRecord(token);
            if (r == null) {
                GuestLog.warnFormat(TAG, "unbindFinished call with unknown service token(%s) for intent: %s",
                        token, service);
                return;
            }
            Intent.FilterComparison filter = new Intent.FilterComparison(service);
            ConnectionRecord conn = r.bindings.get(filter);
            if (conn != null) {
                // When clients are still bound to the intent, a rebind is scheduled now. Otherwise
                // doRebind is set, so the next single-client bind in bindGuestService triggers the
                // rebind.
                if (conn.apps.size() > 0) {
                    requestServiceBinding(r, conn, true);
                } else {
                    conn.doRebind = true;
                }
            }
        }
    }

    @Override
    public void serviceDoneExecuting(IBinder token,
                                     int type, int startId,
                                     int res) {
        synchronized (this) {
            // A token of any other type is logged and the call is ignored.
            ServiceRecord r = toServiceRecord(token);
            if (r == null) {
                GuestLog.warnFormat(TAG, "serviceDoneExecuting(%d) for token(%s) found empty record", type, token);
                return;
            }
            GuestLog.debugFormat(TAG, "serviceDoneExecuting(%d) for record: %s", type, r);
            // type 1: start done, type 2: stop done
            if (1 == type) {
                if (res != Service.START_STICKY_COMPATIBILITY
                        && res != Service.START_STICKY
                        && res != Service.START_NOT_STICKY
                        && res != Service.START_REDELIVER_INTENT) {
                    String error = "Unknown service start result: " + res;
                    ErrorReporter.get().report(new RuntimeException(error), "SERVICE_DONE_EXECUTING", null);
                }
            } else if (2 == type) {
                // Passes stopIssued for both flags, so bindings and the process link are cleared
                // only when bringDownService issued the stop. For any other stop report the record
                // is left as it is; other type values are ignored.
                resetServiceRecord(r, r.stopIssued, r.stopIssued);
            }
        }
    }

    @Override
    public void registerReceiver(String receiverName, IBinder token, int flag, Intent intent) {
        serviceRouter.registerReceiver(receiverName, token, flag, intent);
    }

    @Override
    public void unregisterToken(IBinder reg) throws RemoteException {
        serviceRouter.unregisterToken(reg);
    }

    @Override
    public void cancelIntentSender(IBinder token) throws RemoteException {
        // Only the registry record is removed here; the host PendingIntent created in
        // getPendingIntent is not cancelled by this call.
        pendingIntentRegistry.removeRecord(token);
    }

    @Override
    public int startActivities(Intent[] intents,
                               String[] resolvedTypes, IBinder token, Bundle options,
                               int userId) {
        return serviceRouter.startActivities(userId, intents, resolvedTypes, token, options);
    }

    public void onActivityDead(ActivityRecordG ref) {
        synchronized (this) {
            // Drops every binding the dead activity held, which may unbind services and bring down
            // auto-create ones through removeConnection.
            for (ConnectionBinding binding : ref.connections) {
                removeConnection(binding, null, null);
            }
        }
    }

    @Override
    public void scheduleNewIntent(IBinder clientToken, Intent intent) throws RemoteException {
        // A missing process or client turns the call into a silent no-op.
        ProcessRecordG app = runningData.findProcessByToken(clientToken);
        if (app == null) return;
        GuestAppClient g = app.getClient();
        if (g == null) return;
        g.scheduleNewIntent(intent);
    }

    public boolean bindServiceAsUser(Intent service, ServiceConnection conn, int flags, GaiaUserHandle user) {
        // Copies the intent and adds the user id extra so the copy carries the user to the bound
        // service; with a null user no extra is added. The bind itself goes through the host
        // context.
        Intent intent = new Intent(service);
        if (user != null) {
            intent.putExtra("GaiaKey@_vuser_id_", user.getIdentifier());
        }
        return GuestContextProvider.get().getContext().bindService(intent, conn, flags);
    }

    @Override
    public IBinder getContentProvider(int vuserId,
                                      ProviderInfo providerInfo) {
        GuestLog.infoFormat(TAG, "acquireProviderClient info: %s", providerInfo);
        // Ensures the provider's process while holding this monitor, then calls into the guest
        // after releasing it, so a slow acquireProvider does not block the other synchronized
        // methods.
        ensureProviderProcess(providerInfo, GuestProcessIdentity.getCallingPid());
        ProcessRecordG app = null;
        synchronized (this) {
            app = GProcessSupervisorProvider.ensureProcess(providerInfo, vuserId);
        }
        // A process that could not be started or has already died returns null instead of calling
        // a dead client.
        if (app == null || !app.isAlive()) {
            GuestLog.debug(TAG, "acquireProviderClient process dead so quickly or start process unsuccessful return null");
            return null;
        }
        try {
            GuestLog.debug(TAG, "acquireProviderClient call guest");
            IBinder binder = app.getClient().acquireProvider(providerInfo);
            GuestLog.debug(TAG, "acquireProviderClient " + binder);
            GuestLog.debugConcat(TAG, "acquireProviderClient  return to guest （", binder, ") from another guest:");
            return binder;
        } catch (RemoteException e) {
            GuestLog.logException(TAG, e);
            return null;
        }
    }

    private void ensureProviderProcess(ProviderInfo info, int callingPid) {
    }

    @Override
    public void removeContentProvider(IBinder token) {
        serviceRouter.removeContentProvider(token);
    }

    @Override
    public void publishService(IBinder serviceToken, Intent intent, IBinder binder
    ) {

        synchronized (this) {
            ServiceRecord r = toServiceRecord(serviceToken);
            if (r != null) {
                Intent.FilterComparison filter = new Intent.FilterComparison(intent);
                ConnectionRecord conn = r.bindings.get(filter);
                ComponentName cname = ComponentUtils.toComponentName(r.serviceInfo);
                if (conn != null) {
                    conn.binder = binder;
                    conn.requested = true;
                    conn.received = true;
                    // Walks every client connection of the service but notifies only the bindings
                    // whose intent is filter-equal to the published one. A service that returns
                    // different binders for different intents therefore reaches the right clients.
                    for (int i = r.connections.size() - 1; i >= 0; i--) {
                        ArrayList<ConnectionBinding> c = r.connections.valueAt(i);
                        for (int j = 0; j < c.size(); j++) {
                            ConnectionBinding binding = c.get(j);
                            if (filter.equals(binding.binding.intentBinding.intent)) {
                                notifyConnection(binding.conn, cname, binder, false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public GaiaTaskInfo getTaskInfo(int targetTaskId) {
        return runningData.getTaskInfo(targetTaskId);
    }

    @Override
    public int initGuestProcess(String pkgName, String callingName, int callingUid) {
        GuestLog.debug(TAG, "initGuestProcess pkgName:" + pkgName);
        // Returns the new guest process's vpid, or -1 when no record could be created.
        ProcessRecordG processRecord = GProcessSupervisorProvider.initGuestProcess(callingName, pkgName, callingUid);
        return (processRecord != null) ? processRecord.vpid : -1;
    }

    @Override
    public int checkIntentPermission(Intent intent, int userId) {
        return serviceRouter.checkIntentPermission(intent, userId);
    }

    @Override
    public void attachToProcess(IBinder token, int taskId) {
        serviceRouter.attachToProcess(token, taskId);
    }

    @Override
    public boolean isGuestRunning(int pid) {
        ProcessRecordG processRecordG = runningData.findProcessByPid(pid);
        // True only for a known pid whose record is ready, matching the check used by the name and
        // package lookups.
        return processRecordG != null && processRecordG.isReady();
    }

    @Override
    public void forceStopPackage(String pkgName, int vuserId) {
        GProcessSupervisorProvider.forceStopPackage(pkgName, vuserId);
    }

    @Override
    public void guestAppDoneBinding() {
        Lock write = runningData.getLock().writeLock();
        write.lock();
        try {
            ProcessRecordG r = runningData.findProcessByPid(GuestProcessIdentity.getCallingPid());
            if (r == null) return;
            GProcessSupervisorProvider.onAppDoneBinding(r);
            // An activity start that was deferred until the process finished binding is launched
            // now and then cleared, so it cannot run a second time.
            if (r.pendingActivity != null) {
                GuestLog.infoFormat(TAG, "guestAppDoneBinding lazy start activity: %s", r.pendingActivity);
                serviceRouter.startPendingActivity(r.pendingActivity);
                r.pendingActivity = null;
            }
        } finally {
            write.unlock();
        }
    }

    @Override
    public void setGuestClient(IBinder obj) {

        // Replaces any earlier callback and immediately pushes the current badges, so a newly
        // attached client starts with the full state.
        guestClient = GuestClientCallback.GuestClientCallbackStub.asInterface(obj);
        notifyBadgerChanged();
    }

    @Override
    public void updateBadge(BadgerInfo badgerInfo) throws RemoteException {
        // Ignores a null info or a null package. The first report per package is kept as the
        // stored object, and later ones copy only badgerCount: a report of count 3 followed by one
        // of count 5 leaves the first object holding 5.
        if (badgerInfo != null) {
            String pkg = badgerInfo.packageName;
            if (pkg != null) {
                try {
                    if (!badgerInfos.containsKey(pkg)) {
                        badgerInfos.put(badgerInfo.packageName, badgerInfo);
                    } else {
                        badgerInfos.get(badgerInfo.packageName).badgerCount = badgerInfo.badgerCount;
                    }
                    GuestLog.debug(TAG, "notifyBadgerChange: pkg:" + badgerInfo.packageName + "; count=" + badgerInfo.badgerCount);
                    notifyBadgerChanged();
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean handleStaticBroadcast(int vuid, ActivityInfo info,
                                  Intent shellIntent,
                                  PendingResultData resultData) {
        // When the shell intent carries a wrapped guest intent, that guest intent is delivered
        // instead; otherwise the shell intent itself is sanitized and delivered.
        Intent guestIntent = ServiceShellRedirector.getGuestIntent(shellIntent);
        Intent intent = shellIntent;
        GuestLog.debugConcat(TAG, "handleStaticBroadcast vuid:", vuid, " real:", guestIntent, " info:", info);
        if (guestIntent != null) {
            intent = guestIntent;
        }
        IntentRedirector.sanitizeIntent(intent);
        performStaticBroadcast(vuid, info, intent, resultData);
        // Always returns true, even when the receiver could not be reached, in which case the
        // pending result was already finished.
        return true;
    }

    public void onProcessDead(ProcessRecordG processRecord) {
        // Runs when the process's binder death is received. The process is removed first, then its
        // connections and services are reset, then its activities are removed through the router.
        synchronized (this) {
            GuestLog.warnFormat(TAG, "onProcessDead(receive DeathRecipient): %s", processRecord);
            runningData.removeProcess(processRecord);
            cleanupDeadProcess(processRecord);
            for (ActivityRecordG r : runningData.findActivitiesByProcess(processRecord.getPid())) {
                GuestLog.infoFormat(TAG, "onProcessDead activity: %s", r);
                serviceRouter.removeActivity(r);
            }
        }
    }

    private void cleanupDeadProcess(ProcessRecordG processRecord) {
        // Walks by index from the end and passes the dead process as skipApp, so RunningData can
        // leave this process's own list alone while each binding is unwound. The list is cleared
        // once the walk is done.
        for (int i = processRecord.connections.size() - 1; i >= 0; i--) {
            removeConnection(processRecord.connections.elementAt(i), processRecord, null);
        }
        processRecord.connections.clear();

        // Services hosted by the dead process stay registered but lose their process and creation
        // time, and every binding is reset. The next bind or start therefore schedules create and
        // bind again from scratch.
        for (final ServiceRecord sr : runningData.findServicesByProcess(processRecord.getPid())) {
            GuestLog.infoFormat(TAG, "onProcessDead service: %s", sr);
            sr.app = null;
            sr.createRealTime = 0L;
            for (int i = sr.bindings.size() - 1; i >= 0; i--) {
                ConnectionRecord cr = sr.bindings.valueAt(i);
                cr.binder = null;
                cr.hasBound = false;
                cr.received = false;
                cr.requested = false;
            }
        }
    }

    /**
     * Bindings marked serviceDead by bringDownService skip all of this, which keeps a service that
     * is being stopped from unbinding or stopping itself a second time.
     */
    private void removeConnection(ConnectionBinding binding, ProcessRecordG skipApp, ActivityRecordG skipActivity) {
        runningData.removeConnection(binding, skipApp, skipActivity);
        if (!binding.serviceDead) {
            final ServiceRecord sr = binding.binding.service;
            // Unbinds only a created service whose process thread is alive, and only once the last
            // client has left an intent that was actually bound. A failed unbind resets the whole
            // record.
            if (sr.app != null && sr.app.getThread() != null && sr.createRealTime > 0L) {
                ConnectionRecord connecting = binding.binding.intentBinding;
                if (connecting.apps.size() == 0 && connecting.hasBound) {
                    connecting.hasBound = false;
                    connecting.doRebind = false;
                    Intent intent = connecting.intent.getIntent();
                    try {
                        GuestLog.debugFormat(TAG, "removeConnectionLocked scheduleUnbindService for record: %s, intent: %s", sr, intent);
                        sr.app.getClient().scheduleUnbindService(sr, intent);
                    } catch (Exception e) {
                        GuestLog.warnThrowable(TAG, "removeConnectionLocked scheduleUnbindService exception: ", e);
                        clearServiceRecord(sr);
                    }
                }
            }
            // An auto-create binding going away may leave the service unneeded; bringDownService
            // returns false and keeps it while it is still started or other auto-create bindings
            // remain.
            if ((binding.flags & Context.BIND_AUTO_CREATE) != 0) {
                bringDownService(binding.binding.service);
            }
        }
    }

    private ComponentName bringUpService(ServiceRecord targetServiceRecord, Intent service, int vuserId, boolean startRequested) {
        // Ensures the host process for the service's user first; without a process the bring-up
        // fails with null and nothing is scheduled.
        ProcessRecordG targetApp = GProcessSupervisorProvider.ensureProcess(targetServiceRecord.serviceInfo, vuserId);
        if (targetApp == null) {
            GuestLog.errorFormat(TAG, "bringUpServiceLocked unable to ensure process for record: %s", targetServiceRecord);
            return null;
        }
        // app being null or createRealTime being at most 0 means the service has not been created.
        // createRealTime is set only after scheduleCreateService succeeds, and other methods read
        // it as the created flag.
        if (targetServiceRecord.app == null || targetServiceRecord.createRealTime <= 0L) {
            if (!targetServiceRecord.attachProcess(targetApp)) {
                GuestLog.errorFormat(TAG, "bringUpServiceLocked attach process failed: %s", targetServiceRecord);
                return null;
            }
            try {
                GuestLog.debugFormat(TAG, "bringUpServiceLocked scheduleCreateService for record: %s", targetServiceRecord);
                targetServiceRecord.app.getClient().scheduleCreateService(targetServiceRecord, targetServiceRecord.serviceInfo);
                targetServiceRecord.createRealTime = SystemClock.elapsedRealtime();
            } catch (Exception e) {
                GuestLog.errorThrowable(TAG, "bringUpServiceLocked scheduleCreateService failed: " + e.getMessage(), e);
                return null;
            }
        }
        // ORed so that a later bind, which passes false, never clears an earlier start request.
        targetServiceRecord.startRequested |= startRequested;
        targetServiceRecord.lastActivity = SystemClock.uptimeMillis();
        // Pending bind requests are sent right after creation, before any start arguments, and
        // requestAllBindings stops at the first one that fails.
        requestAllBindings(targetServiceRecord);
        if (startRequested) {
            // Each start gets a fresh id from makeNextStartId; stopGuestServiceToken compares
            // against the last one, so only the newest stopSelf(startId) stops the service.
            ServiceRecord.ServiceStartArgs startArgs = new ServiceRecord.ServiceStartArgs(
                    targetServiceRecord.makeNextStartId(),
                    targetServiceRecord, service, vuserId);
            GuestLog.infoFormat(TAG, "bringUpServiceLocked scheduleServiceArgs: %s", startArgs);
            try {
                targetServiceRecord.app.getClient().scheduleServiceArgs(targetServiceRecord, targetServiceRecord.serviceInfo,
                        startArgs.startId, 0, startArgs.intent);
            } catch (Exception e) {
                GuestLog.errorThrowable(TAG, "bringUpServiceLocked scheduleServiceArgs failed: " + e.getMessage(), e);
                return null;
            }
        }
        return ComponentUtils.toComponentName(targetServiceRecord.serviceInfo);
    }

    /**
     * Returns false and changes nothing while the service is still started or auto-create bindings
     * remain. Otherwise every client is notified with a null binder and the disconnect flag, and
     * each binding is marked serviceDead.
     */
    private boolean bringDownService(ServiceRecord serviceRecord) {
        if (isServiceStarting(serviceRecord)) return false;
        GuestLog.infoFormat(TAG, "bringDownServiceLocked real stop for serviceRecord: %s", serviceRecord);
        final ComponentName comp = ComponentUtils.toComponentName(serviceRecord.serviceInfo);
        for (int i = serviceRecord.connections.size() - 1; i >= 0; i--) {
            ArrayList<ConnectionBinding> c = serviceRecord.connections.valueAt(i);
            for (int j = 0; j < c.size(); j++) {
                ConnectionBinding binding = c.get(j);
                binding.serviceDead = true;
                GuestLog.infoFormat(TAG, "disconnect conn(%s) for compName(%s)", binding.conn, comp);
                notifyConnection(binding.conn, comp, null, true);
            }
        }
        // Unbind and stop are scheduled only when the service was created in a process with a live
        // thread; in any case the bindings are cleared before returning true.
        if (serviceRecord.app != null && serviceRecord.app.getThread() != null && serviceRecord.createRealTime > 0L) {
            for (int i = serviceRecord.bindings.size() - 1; i >= 0; i--) {
                ConnectionRecord cr = serviceRecord.bindings.valueAt(i);
                // Only intents that were actually bound get scheduleUnbindService, and they are
                // reset to unrequested so that a later bring-up requests them again.
                if (cr.hasBound) {
                    cr.hasBound = false;
                    cr.requested = false;
                    Intent intent = cr.intent.getIntent();
                    try {
                        GuestLog.debugFormat(TAG, "bringDownServiceLocked scheduleUnbindService for record: %s, intent: %s", serviceRecord, intent);
                        serviceRecord.app.getClient().scheduleUnbindService(serviceRecord, intent);
                    } catch (Exception e) {
                        GuestLog.warnThrowable(TAG, "bringDownServiceLocked scheduleUnbindService exception: ", e);
                        clearServiceRecord(serviceRecord);
                    }
                }
            }
            // Removed from RunningData before the stop is scheduled, so a new start or bind after
            // this point creates a fresh record.
            runningData.removeServiceRecord(serviceRecord);
            serviceRecord.foregroundId = 0;
            try {
                GuestLog.debugFormat(TAG, "bringDownServiceLocked scheduleStopService for record: %s", serviceRecord);
                // stopIssued is set before the call so that the guest's type 2 report in
                // serviceDoneExecuting clears the record.
                serviceRecord.stopIssued = true;
                serviceRecord.app.getClient().scheduleStopService(serviceRecord);
            } catch (Exception e) {
                GuestLog.warnThrowable(TAG, "bringDownServiceLocked scheduleStopService exception: ", e);
                clearServiceRecord(serviceRecord);
            }
        }
        serviceRecord.bindings.clear();
        return true;
    }

    private boolean isServiceStarting(ServiceRecord serviceRecord) {
        // Despite its name, this reports whether the service is still needed: true while a start
        // is requested or auto-create connections remain.
        if (serviceRecord.startRequested) {
            return true;
        }
        if (serviceRecord.hasAutoCreateConnections()) return true;
        return false;
    }

    private void requestAllBindings(ServiceRecord serviceRecord) {
        for (final ConnectionRecord c : serviceRecord.bindings.values()) {
            // Stops at the first false, which requestServiceBinding returns only when the service
            // is not created or scheduling the bind throws.
            if (!requestServiceBinding(serviceRecord, c, false)) break;
        }
    }

    private boolean requestServiceBinding(ServiceRecord serviceRecord,
                                          ConnectionRecord connecting,
                                          boolean rebind) {
        // Returns false only for a service that is not yet created or a failed
        // scheduleBindService, and true otherwise, including when no app is on the intent and
        // nothing is sent.
        if (serviceRecord.app == null || serviceRecord.createRealTime <= 0L) return false;
        // A first bind is sent only once per intent. A rebind skips this check and never sets
        // requested, so for example unbindFinished with one app left schedules onRebind even
        // though requested is already true.
        if (connecting.requested && !rebind) return true;
        if (connecting.apps.size() > 0) {
            Intent intent = connecting.intent.getIntent();
            try {
                GuestLog.debugFormat(TAG, "requestServiceBindingLocked scheduleBindService for record: %s, intent: %s", serviceRecord, intent);
                serviceRecord.app.getClient().scheduleBindService(serviceRecord, intent, rebind);
                if (!rebind) connecting.requested = true;
                connecting.hasBound = true;
                connecting.doRebind = false;
            } catch (RemoteException e) {
                GuestLog.errorThrowable(TAG, "requestServiceBindingLocked scheduleBindService exception: ", e);
                return false;
            }
        }
        return true;
    }

    static ActivityInfo resolveActivity(Intent intent, int userId) {
        if (intent == null) return null;
        // The MIME type is resolved through the host content resolver, so a content: data URI
        // contributes its provider's type to the match; the lookup uses flags 0.
        String resolveType = intent.resolveTypeIfNeeded(getAppContentResolver());
        final ResolveInfo ri = PackageResolver.getInstance().resolveIntent(intent, resolveType, 0, userId);
        if (ri == null) return null;
        return ri.activityInfo;
    }

    static ServiceInfo resolveService(final Intent intent, final int vuserId) {
        return resolveServiceAsUser(intent, 0, vuserId);
    }

    static ServiceInfo resolveServiceAsUser(final Intent intent, int flags, final int vuserId) {
        if (intent == null) return null;
        // Unlike resolveActivity, this uses only the explicit type set on the intent and does not
        // query a content resolver.
        String resolvedType = intent.getType();
        final ResolveInfo ri = PackageResolver.getInstance().resolveService(intent, resolvedType, flags, vuserId);
        if (ri == null) return null;
        return ri.serviceInfo;
    }

    /**
     * tag is used only in log lines. With create set to false, a missing record gives null. With
     * create set to true, a new record needs a non-negative vpid and is registered in RunningData
     * before it is returned.
     */
    private ServiceRecord retrieveServiceRecord(Intent service, int vuserId, String tag, boolean create) {
        final ServiceInfo serviceInfo = resolveService(service, vuserId);
        if (serviceInfo == null) {
            GuestLog.failFormat(TAG, "%s serviceInfo not resolved for intent: %s", tag, service);
            return null;
        }

        ServiceRecord r = runningData.findServiceRecord(serviceInfo, false);
        if (r != null) {
            GuestLog.infoFormat(TAG, "%s resolved service record: %s", tag, r);
        } else if (create) {
            final int gpid = GProcessSupervisorProvider.fetchVpid(serviceInfo, vuserId);
            if (gpid < 0) {
                GuestLog.failFormat(TAG, "%s vpid fetch failed: %s", tag, service);
                return null;
            }
            r = new ServiceRecord(serviceInfo, gpid);
            runningData.addServiceRecord(r);
            GuestLog.infoFormat(TAG, "%s create new record: %s", tag, r);
        }
        return r;
    }

    /**
     * Clearing bindings also clears stopIssued, so a record reset after a stop can be stopped
     * again later.
     */
    private void resetServiceRecord(ServiceRecord record, boolean clearBindings, boolean clearApp) {
        if (clearBindings) {
            record.stopIssued = false;
            record.bindings.clear();
        }
        if (clearApp) {
            record.app = null;
            record.createRealTime = 0L;
        }
    }

    private void clearServiceRecord(ServiceRecord record) {
        resetServiceRecord(record, true, true);
    }

    private ServiceRecord toServiceRecord(IBinder token) {
        // Service tokens are the ServiceRecord binders themselves, so any other binder type maps
        // to null.
        return token instanceof ServiceRecord ? (ServiceRecord) token : null;
    }

    private void notifyConnection(final GuestServiceConnection conn,
                                  final ComponentName comp,
                                  final IBinder service,
                                  final boolean disconnect) {
        // A RemoteException from a dead client is logged and swallowed, so loops over many
        // connections continue to the rest.
        try {
            conn.connected(comp, service, disconnect);
            GuestLog.infoFormat(TAG, "%s service(%s, %s, %s) with IBinder(%s) success",
                    disconnect ? "disconnect" : "connect", conn, comp, disconnect, service);
        } catch (RemoteException e) {
            GuestLog.failFormat(TAG, "%s service(%s, %s, %s) with IBinder(%s) failed",
                    disconnect ? "disconnect" : "connect", conn, comp, disconnect, service);
        }
    }

    private void cancelNotification(int uid, int id, String pkg) {
        // The guest id, package and uid are mapped to a host id first, and the tag is then derived
        // from that mapped id, the same order postNotification uses, so a cancel hits the
        // notification that was posted.
        id = NotificationIdAllocator.getInstance().mapNotificationId(id, pkg, null, uid);
        String tag = NotificationIdAllocator.getInstance().mapNotificationTag(id, pkg, null, uid);
        GuestLog.debugFormat(TAG, "cancelNotification: id=%d, tag=%s", id, tag);
        notificationManager.cancel(tag, id);
    }

    private void postNotification(int uid, int id, String pkg, Notification notification) {
        id = NotificationIdAllocator.getInstance().mapNotificationId(id, pkg, null, uid);
        String tag = NotificationIdAllocator.getInstance().mapNotificationTag(id, pkg, null, uid);
        // Recorded in the allocator before posting, so the record exists even when notify throws;
        // any throwable from notify is only printed.
        NotificationIdAllocator.getInstance().addNotification(id, tag, pkg, uid, notification);
        try {
            GuestLog.debugFormat(TAG, "notifyNotification: id=%s, tag=%s, notification=%s", id, tag, notification);
            notificationManager.notify(tag, id, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setServiceForeground(ComponentName className, IBinder token, int id, Notification notification,
                                     boolean removeNotification, int vuid) {
        // The token is cast directly rather than passed through toServiceRecord.
        ServiceRecord r = (ServiceRecord) token;
        GuestLog.infoFormat(TAG, "setServiceForeground: id=%s, remove=%s, notification=%s, record=%s", id,
                removeNotification, notification, r);
        if (r != null) {
            // A non-zero id needs a notification. When the id changes, the old notification is
            // cancelled: foregroundId 7 called with id 9 cancels 7 and then posts 9. An id of 0
            // cancels only when removeNotification is set; otherwise nothing changes.
            if (id != 0) {
                if (notification == null) {
                    throw new IllegalArgumentException("null notification");
                }
                int oldId = r.foregroundId;
                if (oldId != id) {
                    if (oldId != 0) {
                        cancelNotification(vuid, oldId, r.serviceInfo.packageName);
                    }
                    r.foregroundId = id;
                }
                r.foregroundNotification = notification;
                postNotification(vuid, id, r.serviceInfo.packageName, notification);
            } else if (removeNotification) {
                cancelNotification(vuid, r.foregroundId, r.serviceInfo.packageName);
                r.foregroundId = 0;
                r.foregroundNotification = null;
            }
        }
    }

    @Override
    public String getAppPackage(IBinder token) {
        // An unknown token gives null.
        PendingIntentRecord obj = pendingIntentRegistry.getRecord(token);
        if (obj != null) {
            return obj.getPackageName();
        }

        return null;
    }

    public PendingIntentRecord getPendingIntentRecord(IBinder key) {
        return pendingIntentRegistry.getRecord(key);
    }

    public PendingIntentRecord findPendingIntent(String key) {
        return pendingIntentRegistry.findRecord(key);
    }

    public PendingIntentRecord.PendingIntentSendInfo getPendingIntentSendInfo(IBinder key) {
        return pendingIntentRegistry.getSendInfo(key);
    }

    public PendingIntentRecord.PendingIntentSendInfo findPendingIntentSendInfo(String uuid) {
        GuestLog.debugFormat(TAG, "getPendingIntentSend by uuid=%s", uuid);
        return pendingIntentRegistry.findSendInfo(uuid);
    }

    /** The guest intent of a fired pending intent's shell, filled in as sent; null without a known uuid. */
    public Intent getFiredGuestIntent(Intent shell) {
        // The shell's action is the uuid that getPendingIntent assigned. A null is returned unless
        // the shell carries a guest intent, the uuid extra is present, and the registry knows that
        // uuid.
        Intent guest = ServiceShellRedirector.getGuestIntent(shell);
        if (guest == null || !shell.hasExtra(ShellIntentBuilder.EXTRA_UUID)
                || findPendingIntent(shell.getAction()) == null) return null;
        PendingIntentRecord.PendingIntentSendInfo info = findPendingIntentSendInfo(shell.getAction());
        // When no send info was recorded for the uuid, the guest intent is returned without any
        // fill-in.
        return info != null ? info.fillIn(guest) : guest;
    }

    @Override
    public void addPendingIntentSend(IBinder key, Intent fillIntent, String resolvedType,
            IBinder resultTo, String resultWho,
            int resultCode, int flagsMask, int flagsValues, Bundle options) {
        GuestLog.infoFormat(TAG,
                "addPendingIntentSend: binder=%s, fillIntent=%s, " +
                        "resolvedType=%s, resultTo=%s, resultWho=%s, " +
                        "resultCode=%s, flagsMask=%s, flagsValues=%s, " +
                        "options=%s",
                key, fillIntent, resolvedType, resultTo
                , resultWho, resultCode,
                flagsMask, flagsValues, options);
        // Stores the parameters of one send against the host binder; getFiredGuestIntent later
        // looks the send info up by uuid and applies its fill-in.
        pendingIntentRegistry.addPendingIntentSend(
                key, fillIntent, resolvedType, resultTo,
                resultWho, resultCode,
                flagsMask, flagsValues, options);
    }

    @Override
    public void onTokenDied(IBinder token) {
        serviceRouter.onTokenDied(token);
    }

    @Override
    public boolean unbindGuestService(GuestServiceConnection conn) {
        synchronized (this) {
            // Gathers every binding registered for this client connection across all services; an
            // unknown connection returns false.
            ArrayList<ConnectionBinding> connections = runningData.getConnections(conn);
            if (connections == null) {
                GuestLog.warnFormat(TAG, "unbindGuestService connections not found for: %s", conn.asBinder());
                return false;
            }
            GuestLog.debugFormat(TAG, "unbindGuestService unbind conn(%s) for records: %s", conn.asBinder(), connections.size());
            // Always removes the head binding. removeConnection normally drops it from this list
            // through RunningData; when it is still at the head afterward it is removed by hand,
            // so the loop cannot spin forever on it.
            while (connections.size() > 0) {
                ConnectionBinding binding = connections.get(0);
                removeConnection(binding, null, null);
                if (connections.size() > 0 && connections.get(0) == binding) {
                    GuestLog.warnFormat(TAG, "unbindGuestService %s not remove for binder(%s)", binding, conn.asBinder());
                    connections.remove(0);
                }
            }
            return true;
        }
    }

    @Override
    public PendingIntent getPendingIntent(int type, int vuserId, String callingPkg, String token,
                                          int requestCode, Intent[] intents, String[] resolvedTypes,
                                          int flags, Bundle bOptions) {
        // The registry record is created first; a null record aborts the call. No intents also
        // returns null, and only the last intent is wrapped.
        final PendingIntentRecord pir = pendingIntentRegistry.createRecord(
                type, vuserId, callingPkg, token, requestCode, intents, resolvedTypes, flags);
        if (pir == null) {
            return null;
        }
        if (intents == null || intents.length == 0) {
            return null;
        }

        Context context = GuestContextProvider.get().getContext();
        PendingIntent pendingIntent = null;
        // The last intent and its resolved type are what the shell carries; earlier intents in the
        // array are kept only in the registry record.
        Intent intent = intents[intents.length - 1];
        String resolvedType = resolvedTypes == null ? null : resolvedTypes[resolvedTypes.length - 1];
        String uuid = pir.getUuid();
        // 1: broadcast, 2: activity, 4: service, 5: foreground service
        switch (type) {
            case 2:
                intent = new Intent();
                intent.setPackage("com.app.calculator.vault.hider");
                intent.setClassName("com.app.calculator.vault.hider", GuestConstants.SHELL_ACTIVITY_CLASS);
                // Using the uuid as the action gives each guest pending intent a distinct host
                // PendingIntent, since PendingIntent matching relies on Intent.filterEquals, which
                // includes the action.
                intent.setAction(uuid);

                new ShellIntentBuilder(uuid, intents[intents.length - 1], false, vuserId).writeTo(intent);
                // bOptions are passed only where the platform's getActivity overload that takes
                // options is available; otherwise they are dropped.
                if (ApiLevelChecker.supportsActivityOptions()) {
                    pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags, bOptions);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, requestCode, intent, flags);
                }
                break;
            case 1:
                intent = new Intent();
                intent.setPackage("com.app.calculator.vault.hider");
                intent.setClassName("com.app.calculator.vault.hider", GuestConstants.SHELL_RECEIVER_CLASS);
                intent.setAction(uuid);

                new ShellIntentBuilder(uuid, intents[intents.length - 1], false, vuserId).writeTo(intent);

                pendingIntent = PendingIntent.getBroadcast(
                        context, requestCode, intent, flags
                );
                break;
            case 4:
            case 5:
                // The resolved type is written onto the caller's last intent before the local
                // variable is replaced. ShellIntentBuilder then reads that same array element, so
                // the type travels in the shell.
                intent.setDataAndType(intent.getData(), resolvedType);
                intent = new Intent();
                intent.setPackage("com.app.calculator.vault.hider");
                intent.setClassName("com.app.calculator.vault.hider", GuestConstants.SHELL_SERVICE_CLASS);
                intent.setAction(uuid);

                // type 5 is passed to the builder as true, which marks the wrapped service as
                // foreground.
                new ShellIntentBuilder(uuid, intents[intents.length - 1], type == 5, vuserId).writeTo(intent);

                pendingIntent = PendingIntent.getService(
                        context, requestCode, intent, flags
                );
                break;
            default:
                // Any other type is logged and reported, and no PendingIntent is returned.
                String error = "redirectIntentSender could not handle this type: " + type;
                GuestLog.error(TAG, error);
                ErrorReporter.get().report(new RuntimeException(error), "HookedGetIntentSender", null);
                return null;
        }
        if (pendingIntent != null) {
            // The host PendingIntent's target binder is registered with the uuid and calling
            // package, so that later calls can find the record by binder (getPendingIntentRecord,
            // getAppPackage) or by uuid (findPendingIntent).
            IBinder binder = PendingIntentCompat2.Util.getMTarget(pendingIntent).asBinder();
            GuestLog.infoFormat(TAG, "addPendingIntent: uuid=%s, pkgName=%s, binder=%s", uuid, callingPkg, binder);
            pendingIntentRegistry.addPendingIntent(uuid, callingPkg, binder, pendingIntent);
        }
        return pendingIntent;
    }

    @Override
    public ComponentName getCallingActivity(IBinder token) {
        return serviceRouter.getCallingActivity(token);
    }

    @Override
    public void refresh() {
    }

    public void sendPackageFirstLaunch(PackageSettingG p, int vuserId) {
        // The data URI is "package:<name>" and the broadcast is restricted to that package;
        // EXTRA_UID carries the vuid built from the user id and the package's appId.
        Intent intent = new Intent("android.intent.action.PACKAGE_FIRST_LAUNCH",
                Uri.fromParts("package", p.packageName, null));
        intent.setPackage(p.packageName);
        intent.putExtra(Intent.EXTRA_UID, GaiaUserHandle.getVuid(vuserId, p.appId));
        intent.putExtra(Intent.EXTRA_USER_HANDLE, vuserId);
        sendBroadcastAsUser(intent, vuserId);
    }

    private void notifyPackagesChanged(int packageOp, String[] packages, int vuserId) {

    }

    /**
     * Goes to every guest user through broadcastToAll. EXTRA_DATA_REMOVED and EXTRA_REPLACING pass
     * the caller's flags through unchanged.
     */
    public void sendPackageRemoved(String pkg, int uid, boolean isRemoveAll, boolean isReplace) {
        Intent i = new Intent();
        i.setAction("android.intent.action.PACKAGE_REMOVED");
        i.setData(buildPackageUri(pkg));
        i.putExtra(Intent.EXTRA_UID, uid);
        i.putExtra(Intent.EXTRA_DATA_REMOVED, isRemoveAll);
        i.putExtra(Intent.EXTRA_REPLACING, isReplace);
        broadcastToAll(i);
    }

    /**
     * Like sendPackageRemoved, this goes to all users with the same "package:" data URI, but
     * without the data-removed extra.
     */
    public void sendPackageAdded(String pkg, int uid, boolean isReplace) {
        Intent i = new Intent();
        i.setAction("android.intent.action.PACKAGE_ADDED");
        i.setData(buildPackageUri(pkg));
        i.putExtra(Intent.EXTRA_UID, uid);
        i.putExtra(Intent.EXTRA_REPLACING, isReplace);
        broadcastToAll(i);
    }

    private Uri buildPackageUri(String pkg) {
        return Uri.fromParts("package", pkg, null);
    }

    private void notifyBadgerChanged() {
        // Does nothing while no badges exist, no client is set, or the client's binder is dead.
        if (badgerInfos == null || badgerInfos.isEmpty()) {
            return;
        }
        try {
            if (guestClient == null || !guestClient.asBinder().isBinderAlive()) {
                return;
            }
            // Sends a fresh list snapshot of every stored badge, not only the one that changed, so
            // the client always gets the full state; any exception is logged.
            ArrayList<BadgerInfo> infos = new ArrayList<>();
            infos.addAll(badgerInfos.values());
            guestClient.onBadgerChanged(infos);
        } catch (Exception e) {
            GuestLog.errorThrowable(TAG, "notify badger change exception,", e);
        }
    }

}
