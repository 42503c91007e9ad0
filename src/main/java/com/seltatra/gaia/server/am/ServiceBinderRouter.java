/*
 * Starts guest activities and answers token lookups about them, and also tracks receiver tokens,
 * releases providers and checks permissions. startActivity resolves the intent, makes sure the
 * guest process exists, then either launches the activity at once through a host shell activity or
 * parks it on the process until startPendingActivity runs it. Activity records live in RunningData
 * and are found by their own token; receiver tokens map to a package in a local map.
 */
package com.seltatra.gaia.server.am;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.helper.utils.GuestLog;
import com.seltatra.gaia.intent.ServiceShellRedirector;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.server.GProcessSupervisorProvider;

/** Guest activities: each runs hosted by a shell activity once its process is ready. */
class ServiceBinderRouter {
    private static final String TAG = LogTag.of(ServiceBinderRouter.class);
    private static final int START_SUCCESS = 0;
    private static final int START_INTENT_NOT_RESOLVED = -91;
    private static final int START_ABORTED = 102;

    private final GuestActivityManager am;
    private final RunningData runningData = RunningData.getInstance();
    private final ArrayMap<IBinder, String> receivers = new ArrayMap<>();

    ServiceBinderRouter(GuestActivityManager am) {
        this.am = am;
    }

    int sendIntent(int userId, Intent intent, IBinder whoThread, String resolvedType, int requestCode,
                   Bundle options) {
        Intent i = new Intent(intent);
        if (resolvedType != null) i.setDataAndType(i.getData(), resolvedType);
        // Only a non-negative requestCode keeps whoThread as the result target; theSelf is null,
        // so the caller is whatever resultTo names.
        return startActivity(userId, i, null, requestCode >= 0 ? whoThread : null, options);
    }

    int startActivity(int userId, Intent intent, IBinder theSelf, IBinder resultTo, Bundle options) {
        ActivityInfo info = GuestActivityManager.resolveActivity(intent, userId);
        if (info == null) {
            GuestLog.warnFormat(TAG, "startActivity not resolved: %s", intent);
            return START_INTENT_NOT_RESOLVED;
        }
        ProcessRecordG app = GProcessSupervisorProvider.ensureProcess(info, userId);
        if (app == null) return START_ABORTED;
        // resultTo wins over theSelf when both are given; an unknown token leaves caller null.
        ActivityRecordG caller = findActivity(resultTo != null ? resultTo : theSelf);
        ActivityRecordG r = new ActivityRecordG(info, intent, app, caller);
        if (!app.isReady()) {
            GuestLog.infoFormat(TAG, "startActivity pending until %s is ready: %s", app, r);
            // Reported as success although nothing runs yet; the record is not in RunningData
            // until launch, so token lookups miss it meanwhile.
            app.pendingActivity = r;
            return START_SUCCESS;
        }
        launch(r);
        return START_SUCCESS;
    }

    int startActivities(int userId, Intent[] intents, String[] resolvedTypes, IBinder token, Bundle options) {
        // Stops at the first failure, leaving earlier activities started; resolvedTypes may be
        // null, otherwise it needs an entry for every intent, and -1 means none of them gets a
        // result target.
        for (int i = 0; i < intents.length; i++) {
            int res = sendIntent(userId, intents[i], token, resolvedTypes == null ? null : resolvedTypes[i], -1,
                    options);
            if (res != START_SUCCESS) return res;
        }
        return START_SUCCESS;
    }

    void startPendingActivity(ActivityRecordG r) {
        // An activity whose process was killed while it waited is dropped without a launch.
        if (r.app.isAlive()) launch(r);
    }

    private void launch(ActivityRecordG r) {
        // Registered before the shell starts, so the record is found as soon as the shell hands
        // its token back.
        runningData.addActivity(r);
        Intent shell = new Intent();
        shell.setClassName(GuestConstants.HOST_PKG, GuestConstants.SHELL_ACTIVITY_CLASS);
        // Android requires a new task when the starting context is not an activity.
        shell.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ServiceShellRedirector.putGuest(shell, r.intent, GaiaUserHandle.getVuserId(r.app.vuid));
        ServiceShellRedirector.putToken(shell, r.token);
        GuestLog.infoFormat(TAG, "launch %s in %s", r, r.app);
        GuestContextProvider.get().getContext().startActivity(shell);
    }

    void finishActivity(IBinder token) {
        ActivityRecordG r = findActivity(token);
        if (r != null) removeActivity(r);
    }

    ActivityRecordG findActivity(IBinder token) {
        return token == null ? null : runningData.findActivityRecord(token);
    }

    void removeActivity(ActivityRecordG r) {
        runningData.removeActivity(r);
        // Taken out of RunningData first, so RunningData.removeConnection skips this activity's
        // list, which is cleared afterwards.
        am.onActivityDead(r);
        r.connections.clear();
    }

    ComponentName getActivityComponent(IBinder token) {
        ActivityRecordG r = findActivity(token);
        return r == null ? null : r.component;
    }

    ComponentName getCallingActivity(IBinder token) {
        ActivityRecordG r = findActivity(token);
        return r == null || r.caller == null ? null : r.caller.component;
    }

    String getCallingPackage(IBinder token) {
        ComponentName caller = getCallingActivity(token);
        return caller == null ? null : caller.getPackageName();
    }

    String getPackageForToken(IBinder token) {
        ActivityRecordG r = findActivity(token);
        // Activity tokens are checked before receiver tokens.
        if (r != null) return r.component.getPackageName();
        synchronized (receivers) {
            return receivers.get(token);
        }
    }

    int getProcessId(IBinder token) {
        ActivityRecordG r = findActivity(token);
        return r == null ? -1 : r.app.getPid();
    }

    void onTokenDied(IBinder token) {
        finishActivity(token);
        unregisterToken(token);
    }

    /** A guest receiver's registration, known by its token until unregistered or dead. */
    void registerReceiver(String receiverName, IBinder token, int flag, Intent intent) {
        synchronized (receivers) {
            // The component's package wins; when the intent names neither, the stored package is
            // null.
            receivers.put(token, intent.getComponent() != null ? intent.getComponent().getPackageName()
                    : intent.getPackage());
        }
    }

    void unregisterToken(IBinder token) {
        synchronized (receivers) {
            receivers.remove(token);
        }
    }

    void removeContentProvider(IBinder token) {
        for (ProcessRecordG p : runningData.getProcesses()) {
            try {
                // Stops at the first live process that reports it released the token; a remote
                // failure is logged and the next process is tried.
                if (p.isAlive() && p.getClient().releaseProvider(token)) return;
            } catch (RemoteException e) {
                GuestLog.logException(TAG, e);
            }
        }
    }

    int checkIntentPermission(Intent intent, int userId) {
        ActivityInfo info = GuestActivityManager.resolveActivity(intent, userId);
        if (info == null) return PackageManager.PERMISSION_DENIED;
        // Unresolved intents are denied and activities without a permission are granted; otherwise
        // checkCallingOrSelfPermission grants if either the binder caller or this process holds
        // the permission.
        if (info.permission == null) return PackageManager.PERMISSION_GRANTED;
        Context context = GuestContextProvider.get().getContext();
        return context.checkCallingOrSelfPermission(info.permission);
    }

    void attachToProcess(IBinder token, int taskId) {
        ActivityRecordG r = findActivity(token);
        // Unknown tokens are ignored; the taskId set here is what RunningData.getTaskInfo groups
        // by.
        if (r != null) r.taskId = taskId;
    }
}
