/*
 * Declares the calls guest processes make to the engine's activity manager: starting and finishing
 * activities, binding, starting and stopping services, broadcasts, pending intents, content
 * providers and process bookkeeping. Most calls name a guest object by an IBinder token and a
 * guest user either as a full vuid or as a bare vuserId. Stub gives a local implementation that is
 * its own Binder and leaves every call to the subclass.
 */
package com.seltatra.gaia.server;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.seltatra.gaia.client.stub.GuestCaller;
import com.seltatra.gaia.client.stub.GuestServiceConnection;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;

import java.util.List;

/** The engine's activity manager as guest processes call it. */
public interface IActivityManager extends IInterface {

    int sendIntent(Intent intent, IBinder whoThread, String resolvedType, int requestCode, Bundle options, int userId);

    int startActivity(Intent intent, IBinder theSelf, IBinder resultTo, Bundle options, int userId);

    void finishActivity(IBinder theSelf);

    GuestProcessInfo getGuestProcessInfo(int pid);

    int getGuestUid(int pid);

    List<String> getPackageList(int pid);

    String getProcessPackage(int pid);

    String getProcessName(int pid);

    void killPackage(String pkgName, int vuserId);

    /**
     * Only this call and a few others declare RemoteException, so only they surface a remote
     * failure to callers as a checked exception.
     */
    List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() throws RemoteException;

    /**
     * vuid is a full guest uid (vuserId * PER_USER_RANGE + appId) while vuserId is only the user
     * part; GaiaUserHandle converts between them, and passing one where the other is expected
     * selects the wrong user.
     */
    ParceledListSliceG<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int vuid);

    Intent retrieveServiceShellIntent(Intent intent, int vuid);

    int bindGuestService(IBinder clientToken, IBinder resultCaller, Intent service,
                         GuestServiceConnection connCaller, int flags, int vuid);

    boolean isTokenValid(IBinder token);

    boolean hasRunningBinder(IBinder token);

    ComponentName getActivityComponent(IBinder token);

    String getCallingPackage(IBinder token);

    String getPackageForToken(IBinder token);

    int getUidForIntentSender(IBinder token);

    int getProcessId(IBinder token);

    boolean isIntentSenderTargetedToPackage(IBinder token) throws RemoteException;

    ComponentName startGuestService(IBinder token, Intent service, int vuserId);

    int stopGuestService(IBinder token, Intent service, int vuserId);

    boolean stopGuestServiceToken(ComponentName compName, IBinder token, int startId, int vuserId);

    IBinder peekService(Intent service, int vuserId);

    /**
     * Returns an Intent rather than a status, and the caller's guest uid, pid and package are
     * passed explicitly instead of being taken from the binder identity.
     */
    Intent broadcastIntent(Intent intent, GuestCaller caller, int vuid, int callingPid, String callerPackage);

    void unbindFinished(IBinder token, Intent service, boolean doRebind);

    void serviceDoneExecuting(IBinder token, int type, int startId, int res);

    void registerReceiver(String receiverName, IBinder token, int flag, Intent intent);

    void unregisterToken(IBinder reg) throws RemoteException;

    void cancelIntentSender(IBinder token) throws RemoteException;

    int startActivities(Intent[] intents, String[] resolvedTypes, IBinder token, Bundle options, int userId);

    void scheduleNewIntent(IBinder clientToken, Intent intent) throws RemoteException;

    IBinder getContentProvider(int vuserId, ProviderInfo providerInfo);

    void removeContentProvider(IBinder token);

    void publishService(IBinder serviceToken, Intent intent, IBinder binder);

    GaiaTaskInfo getTaskInfo(int targetTaskId);

    int initGuestProcess(String pkgName, String callingName, int callingUid);

    int checkIntentPermission(Intent intent, int userId);

    void attachToProcess(IBinder token, int taskId);

    boolean isGuestRunning(int pid);

    void forceStopPackage(String pkgName, int vuserId);

    /**
     * Takes no arguments, so the guest it concerns can only be known from the identity of the call
     * itself.
     */
    void guestAppDoneBinding();

    void setGuestClient(IBinder obj);

    void updateBadge(BadgerInfo badgerInfo) throws RemoteException;

    void setServiceForeground(ComponentName className, IBinder token, int id, Notification notification,
                              boolean removeNotification, int vuid);

    String getAppPackage(IBinder token);

    /**
     * Same arguments as PendingIntentRegistry.addPendingIntentSend, which keys them by the host
     * pending intent's Binder and keeps only the fill-in intent, resolved type and masked flags.
     */
    void addPendingIntentSend(IBinder key, Intent fillIntent, String resolvedType, IBinder resultTo, String resultWho,
                              int resultCode, int flagsMask, int flagsValues, Bundle options);

    void onTokenDied(IBinder token);

    boolean unbindGuestService(GuestServiceConnection conn);

    /**
     * type, vuserId, callingPkg, token, requestCode and the last intent are the values
     * PendingIntentRegistry.createRecord keys a record on, and flags are PendingIntent flags.
     */
    PendingIntent getPendingIntent(int type, int vuserId, String callingPkg, String token, int requestCode,
                                   Intent[] intents, String[] resolvedTypes, int flags, Bundle bOptions);

    ComponentName getCallingActivity(IBinder token);

    void refresh();

    /**
     * Because asBinder returns this, a local instance serves as its own Binder and is handed out
     * within the process without a proxy.
     */
    abstract class Stub extends Binder implements IActivityManager {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
