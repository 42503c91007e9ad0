/*
 * Keeps the host process in the foreground with a silent notification and watches for packages
 * being installed, replaced, changed or removed. createNoSoundChannel lazily registers one shared
 * silent channel, and both notification builders depend on it. startForegroundNotification chooses
 * between two notifications. One asks the user to grant notification-listener access, and tapping
 * it opens PermissionActivity in observe mode. The other is a minimum-priority daemon
 * notification, and in some branches InnerService is also started. onStartCommand registers one
 * PackageReceiver per instance and onDestroy unregisters it. START_STICKY asks the system to
 * recreate the service after it is killed.
 */
package com.seltatra.gaia.client.stub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.R;
import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.client.core.GuestServiceManager;
import com.seltatra.gaia.client.core.NotificationObserver;
import com.seltatra.gaia.helper.utils.GuestLog;
import com.seltatra.gaia.server.pm.PackageReceiver;

import lib.common.core.utils.ApiLevelChecker;

/**
 * 宿主的前台守护服务
 *
 * 1. 在 onCreate 一定会走 startForegroundNotification(this);
 * 2. 如果需要询问开通知监听权限, 且权限未开, 则显示询问通知;
 *    否则显示守护通知, 并视情况启动 InnerService;
 * 3. 在 onStartCommand 中注册广播接收器, 监视应用的安装、替换、变更与卸载;
 */
public class HostSupervisorDaemonService extends Service {
    /**
     * notification id for foreground
     */
    static public final int SUPERVISOR_NOTIFICATION_ID = 1001;
    /**
     * notification id for asking for permissions.
     */
    static public final int OBSERVE_NOTIFICATION_ID = 1002;

    /** Default notification channel */
    public static final String NO_SOUND_CHANNEL_ID = "gaia_daemon_service_channel_id.no.sound";
    public static final String NO_SOUND_CHANNEL_NAME = "gaia_daemon_service_channel_name.no.sound";

    private static final String TAG = LogTag.of(HostSupervisorDaemonService.class);

    /**
     * Cached channel shared by all callers. Null means either not created yet or creation failed,
     * so the next createNoSoundChannel call tries again.
     */
    private static volatile NotificationChannel noSoundChannel = null;

    /**
     * Stays null until the first onStartCommand, which onDestroy relies on when deciding whether
     * to unregister.
     */
    private PackageReceiver packageReceiver;

    static public Notification createObserveNotification() {
        GuestLog.debug(TAG, "askToObserveNotification build notification");
        // The channel must exist before the notification is posted on API levels with channels,
        // because the builder below refers to it only by id.
        HostSupervisorDaemonService.createNoSoundChannel();
        Context context = GuestContextProvider.get().getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NO_SOUND_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.gaia_ic_notification_observe);
        builder.setContentTitle(GuestContextProvider.get().getString(R.string.gaia_observe_notification_title)); // title
        builder.setContentText(GuestContextProvider.get().getString(R.string.gaia_observe_notification_text)); // text
        Intent intent = PermissionActivity.createObserveNotificationIntent();
        // addNextIntentWithParentStack also adds any parent activities declared for the target, so
        // back navigation from it goes to that parent. Request code 0 with FLAG_UPDATE_CURRENT
        // makes repeated calls reuse one PendingIntent and refresh its extras.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // Priority only affects devices without channels. On newer devices the channel importance
        // applies instead.
        if (ApiLevelChecker.supportsNotificationPriority()) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        // no any attributes for a silent notification.
        builder.setSound(null);
        // A zero-length pattern together with the null sound keeps the notification silent on
        // devices without channels. On devices with channels, the channel's own settings override
        // both.
        builder.setVibrate(new long[]{0L});

        return builder.build();
    }

    /**
     * Marked synchronized, so concurrent callers cannot build two channel objects. It returns at
     * once below the channel API level, where the NotificationChannel class does not exist.
     */
    static synchronized public void createNoSoundChannel() {
        if (!ApiLevelChecker.supportsNotificationChannels()) {
            return;
        }
        if (noSoundChannel == null) {
            noSoundChannel = new NotificationChannel(HostSupervisorDaemonService.NO_SOUND_CHANNEL_ID,
                                HostSupervisorDaemonService.NO_SOUND_CHANNEL_NAME,
                                NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) GuestContextProvider.get().getAppContext()
                                                                                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                noSoundChannel.enableLights(false);
                noSoundChannel.enableVibration(false);
                noSoundChannel.setVibrationPattern(new long[]{0});
                noSoundChannel.setSound(null, null);
                // On Android, re-creating a channel id that already exists does not change its
                // sound or vibration, so these settings only take effect the first time the
                // channel is created.
                notificationManager.createNotificationChannel(noSoundChannel);
            } else {
                // Resetting the cache here lets a later call try again instead of reporting a
                // channel that was never registered.
                noSoundChannel = null; // fail to get the service
            }
        }
    }

    static public Notification createDaemonNotification() {
        HostSupervisorDaemonService.createNoSoundChannel();
        Context context = GuestContextProvider.get().getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NO_SOUND_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.gaia_ic_notification_daemon);

        // The custom layout replaces the standard title and text. The first argument must be the
        // package that holds the R.layout resource, or the notification view cannot be inflated.
        RemoteViews remoteViews = new RemoteViews("com.app.calculator.vault.hider", R.layout.gaia_daemon_notification);
        builder.setContent(remoteViews);

        if (ApiLevelChecker.supportsNotificationPriority()) {
            // Minimum priority keeps the ongoing notification as unobtrusive as possible on
            // devices without channels.
            builder.setPriority(Notification.PRIORITY_MIN);
        }

        // no any attributes for a silent notification.
        builder.setSound(null);
        builder.setVibrate(new long[]{0L});

        return builder.build();
    }

    /**
     * Case table on channel-capable devices. If asking is enabled and the observer is off, the
     * observe notification is shown under id 1002 and no InnerService is started. If the observer
     * is on, only the daemon notification is shown, under id 1001. In every other case the daemon
     * notification is shown and InnerService is also launched. Below the channel API level, the
     * last case always applies.
     */
    static public void startForegroundNotification(Service service) {
        if (ApiLevelChecker.supportsNotificationChannels()) {
            if (GuestContextProvider.get().shouldAskNotificationObserver() && !NotificationObserver.get().isEnabled()) {
                GuestLog.info(TAG, "show notification to ask for observing notifications");
                service.startForeground(OBSERVE_NOTIFICATION_ID, createObserveNotification());
            } else if (NotificationObserver.get().isEnabled()){
                GuestLog.info(TAG, "notification observer is enabled");
                service.startForeground(SUPERVISOR_NOTIFICATION_ID, HostSupervisorDaemonService.createDaemonNotification());
            } else {
                GuestLog.warn(TAG, "notification observer is disabled");
                service.startForeground(SUPERVISOR_NOTIFICATION_ID, HostSupervisorDaemonService.createDaemonNotification());
                HostSupervisorDaemonService.InnerService.launchInnerService(service);
            }
        } else {
            service.startForeground(SUPERVISOR_NOTIFICATION_ID, HostSupervisorDaemonService.createDaemonNotification());
            HostSupervisorDaemonService.InnerService.launchInnerService(service);
        }
    }

    static public void stopForegroundNotification(Service service) {
        // Passing true also removes whichever notification the service posted.
        service.stopForeground(true);
    }

    static public void startSupervisor(Context context) {
        // Started through the manager rather than Context.startService directly, so any start
        // rules the manager applies also cover this service.
        GuestServiceManager.get().startService(context,
                new Intent(context, HostSupervisorDaemonService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        GuestLog.verbose(TAG, "onCreate() in thread(%d)", Process.myTid());
        // onCreate runs once per instance, so the notification choice is fixed at creation. A
        // later change to the observer setting only takes effect after the service is recreated.
        HostSupervisorDaemonService.startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        GuestLog.verbose(TAG, "onDestroy() in thread(%d)", Process.myTid());
        HostSupervisorDaemonService.stopForegroundNotification(this);
        // The receiver may be null when no start command arrived before destruction. Unregistering
        // an unregistered receiver would throw.
        if (packageReceiver != null) unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GuestLog.verbose(TAG, "onStartCommand() with startId(%d) in thread(%d)", startId, Process.myTid());

        // PACKAGE_* broadcasts carry "package:" data URIs. Without the data scheme, this filter
        // would match none of them. One receiver per service instance, unregistered in onDestroy.
        if (packageReceiver == null) {
            packageReceiver = new PackageReceiver();
            IntentFilter intentFilter = new  IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addDataScheme("package");
            registerReceiver(packageReceiver, intentFilter);
        }

        // START_STICKY makes the system restart the service after a kill, and the receiver is
        // registered again on the next onStartCommand.
        return START_STICKY;
    }

    /**
     * Short-lived service that enters the foreground with the daemon notification and then stops itself.
     */
    static public final class InnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }


        @Override
        public void onCreate() {
            super.onCreate();
            // Uses the same id, 1001, as the outer service's daemon notification, then stops
            // itself right away. onDestroy then calls stopForeground(true).
            startForeground(SUPERVISOR_NOTIFICATION_ID, HostSupervisorDaemonService.createDaemonNotification());
            this.stopSelf();
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }

        /**
         * The explicit component uses the binary nested-class name with '$'. Moving or renaming
         * InnerService, or the package it lives in, makes this start fail to resolve.
         */
        static private void launchInnerService(Context context) {
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName("com.app.calculator.vault.hider",
                    "com.seltatra.gaia.client.stub.HostSupervisorDaemonService$InnerService"));
            GuestServiceManager.get().startService(context, launchIntent);
        }
    }

}
