/*
 * Tracks guest apps reported by GuestAppService through the AppObserver callbacks and mirrors them
 * as launcher shortcuts. Callbacks update installedApps and proceedingApps under the write lock of
 * a read-write lock. pendingApks and progressMap hold the packages whose progress a background
 * thread polls every 500 ms and pushes to shortcuts and progress listeners. Shortcuts are first
 * reconciled in syncShortcuts. That sync runs only once onInitApps has loaded the lists and
 * setLauncher has supplied a launcher, in either order; after it, callbacks add or reset shortcuts
 * package by package. Install, reinstall and uninstall requests run on the AsyncPool executor and
 * report through listener lists and an optional OperationCallback.
 */
package com.seltatra.hider.guest;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import base.common.core.event.Listener;
import base.common.core.event.ListenerList;
import base.commons.lib.util.LogTag;
import base.common.core.util.Toasts;

import com.android.launcher3.AppInfo;
import com.android.launcher3.CellLayout;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.R;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.util.ItemInfoMatcher;
import com.seltatra.commons.async.AsyncPool;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.client.core.AppObserver;
import com.seltatra.gaia.helper.utils.GuestLog;
import com.seltatra.gaia.helper.utils.PkgUtils;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.service.GuestAppService;
import com.seltatra.hider.helper.GuestPkgNames;
import com.seltatra.hider.helper.GuestShortcuts;
import com.seltatra.hider.launcher.ShortcutUpdater;
import com.seltatra.hider.launcher.SpaceFinder;
import com.seltatra.hider.launcher.TipsNotifier;
import com.seltatra.hider.report.EventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 负责宿主与访客app的交互，包括数据处理和事件回调
 */
public class GuestAppManager implements AppObserver {
    private static final String TAG = LogTag.of(GuestAppManager.class);
    /**
     * Sleep between polling rounds in runProgressLoop; each round queries the service once for
     * every pending package that has a progress entry.
     */
    private static final int POLL_INTERVAL_MS = 500;

        // 待处理的apk记录<pkgName, ApkInfo>，可能是安装也可能是更新
    private final Map<String, ApkInfo> pendingApks = new ConcurrentHashMap<>();

        // 进度记录<pkgName, progress>
    private final Map<String, Double> progressMap = new ConcurrentHashMap<>();

        // 读写锁，维护相关数据和状态
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        // 已安装架包<pkgName, GuestAppInfo>
    private final Map<String, GuestAppInfo> installedApps = new HashMap<>();

        // 安装中的架包信息<pkgName, AppProceedInfo>
    private final Map<String, AppProceedInfo> proceedingApps = new HashMap<>();
    /**
     * Set by setLauncher under the write lock; while it is null, addShortcuts creates nothing.
     */
    private Launcher launcher;
    private LauncherModel launcherModel;

    /**
     * True once onInitApps has rebuilt both maps; together with a non-null launcher it gates the
     * first syncShortcuts.
     */
    private boolean loaded = false;
    /**
     * True after syncShortcuts has reconciled the current launcher; until then onStartProceed and
     * onLoadedPkgAdded leave shortcut creation to that sync. setLauncher resets it when it
     * receives a different launcher.
     */
    private boolean shortcutsCreated = false;
        //查询安装进度的线程
    private Thread progressThread;

    private Context context;

    /**
     * Receives the source string just before installGuestApp calls the service; the other three
     * lists receive result, uninstall and progress events.
     */
    private ListenerList<String> startListeners = new ListenerList<>();
    private ListenerList<InstallResultEvent> resultListeners = new ListenerList<>();
    private ListenerList<UninstallResultEvent> uninstallListeners = new ListenerList<>();

    /**
     * Dispatched from the polling thread, with progress as a percentage from 0 to 100.
     */
    private ListenerList<InstallProgressEvent> progressListeners = new ListenerList<>();

    public GuestAppManager(Context context, LauncherModel launcherModel) {
        this.context = context;
        this.launcherModel = launcherModel;

        // Re-registers this manager as the app observer after each reconnect, and requests a
        // reconnect as soon as the connection drops.
        GProcessClient.get().registerSupervisorListener(new GProcessClient.SupervisorListener() {

            @Override
            public void onReconnected() {
                // Errors are only logged, so they do not escape the listener callback.
                try {
                    Log.d(TAG, "reconnect appObserver to supervisor");
                    GuestAppService.get().registerAppObserver(GuestAppManager.this);
                } catch (Throwable e) {
                    GuestLog.error(TAG, "reConnectData() failed", e);
                }
            }

            @Override
            public void onDisconnected() {
                GProcessClient.get().reconnect();
            }
        });
    }

    /**
     * Launcher shortcuts carry the component package, so the guest package name is converted
     * first; progress is a percentage.
     */
    private void updateShortcutProgress(String packageName, int progress) {
        String componentPkg = GuestPkgNames.toComponentPkg(packageName);
        ShortcutUpdater.progressShortcutsAsync(launcherModel, componentPkg, progress);

    }

    /**
     * Body of the polling thread. Every 500 ms it asks the service for each pending package's
     * progress, smooths it through computeProgress, stores it, and pushes it to the package's
     * shortcuts and to the progress listeners. An interrupt is only logged, and the loop
     * continues.
     */
    private void runProgressLoop() {
        GuestLog.debug(TAG, "queryProgressLoop start to run");

        for (; ; ) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
                // Nothing is tracked, so the service calls are skipped until putPendingApk adds an
                // entry.
                if (progressMap.size() == 0)
                    continue;

                for (String pkgName : pendingApks.keySet()) {
                    Double lastP = progressMap.get(pkgName);
                    // The loop reads pendingApks and progressMap without the pendingApks monitor,
                    // so a package can briefly appear without a progress entry; such a package is
                    // skipped this round.
                    if (lastP == null) {
                        continue;
                    }

                    GInstallProgress progress = GuestAppService.get().getInstallProgress(pkgName);
                    // The service has no progress for this package yet, so the stored value stays
                    // unchanged.
                    if (progress == null) {
                        continue;
                    }

                    Log.d(TAG, "queryProgressLoop lastP:" + lastP + " progress:" + progress.getProgress());


                    // The stored value is fed back in, so rounds without new service progress
                    // creep toward the stage maximum.
                    lastP = computeProgress(progress, lastP);


                    // Once the service reports the end, the value is forced to 1.0 so the shortcut
                    // reaches 100 whatever the smoothing gave.
                    if (progress.isProceedEnd()) {
                        lastP = 1.0;
                    }

                    progressMap.put(pkgName, lastP);
                    // Example: a stored 0.5 gives shortcut progress 50 and an event progress of
                    // 50.0.
                    updateShortcutProgress(pkgName, (int) (lastP * 100));

                    InstallProgressEvent event = new InstallProgressEvent(pkgName);
                    event.setProgress(((float) (double) lastP) * 100);
                    progressListeners.dispatch(event);

                }
            } catch (InterruptedException e) {
                Log.d(TAG, "queryProgressLoop Interrupted", e);
            }

        }

    }

    /**
     * Package names are passed to ShortcutUpdater without conversion here, unlike the shortcut
     * helpers that convert to component packages.
     */
    private void updatePackages(String... pkgNames) {
        ShortcutUpdater.updatePackages(launcherModel, pkgNames);
    }

    /**
     * Removes the package from both maps under the same monitor that putPendingApk and
     * clearPendingApks use, so these paired updates do not interleave.
     */
    private void removePendingApk(String pkgName) {
        synchronized (pendingApks) {
            pendingApks.remove(pkgName);
            progressMap.remove(pkgName);
        }
    }


    /**
     * Synchronized on this, so two callers cannot start two threads; a thread that has died is
     * replaced. Called from onStartProceed and syncShortcuts.
     */
    private synchronized void ensureProgressThread() {
        if (progressThread == null || !progressThread.isAlive()) {
            progressThread = new Thread(this::runProgressLoop);
            progressThread.start();
        }
    }

    /**
     * Runs the first shortcut sync only when the data is loaded, a launcher is set and no sync has
     * happened for this launcher. Both callers hold the write lock, so whichever of onInitApps and
     * setLauncher completes second triggers it.
     */
    private void tryConnectLauncher() {
        if (loaded && launcher != null && !shortcutsCreated) {
            Log.d(TAG, "tryConnectLauncherWLocked");
            syncShortcuts();
        }
    }

    /**
     * Converts to the component package before handing the filter to ShortcutUpdater for that
     * package's shortcuts.
     */
    private void applyShortcutUpdate(String pkgName, ShortcutUpdater.ShortcutFilter filter) {
        pkgName = GuestPkgNames.toComponentPkg(pkgName);
        ShortcutUpdater.updateShortcutsForPackage(launcherModel, pkgName, filter);
    }

        /**
         * 检查指定的Pkg的Shortcut状态
         */
    private void ensureShortcut(String pkgName) {
        // Called after a successful or failed-but-still-present install, and when an installed app
        // is added or replaced.
        String componentPkg = GuestPkgNames.toComponentPkg(pkgName);
        ShortcutUpdater.resetShortcutStatusForPackage(launcherModel, componentPkg);
    }


    /**
     * Starts tracking at progress 0, changing both maps under the pendingApks monitor; a package
     * that is already pending is reset to 0.
     */
    private void putPendingApk(String pkgName, ApkInfo info) {
        synchronized (pendingApks) {
            pendingApks.put(pkgName, info);
            progressMap.put(pkgName, 0D);
        }
    }

        /**
         * 为指定的应用创建新的shortcut，并把它放置到launcher中
         */
    public static void createGuestShortcut(Launcher launcher, LauncherModel launcherModel, ShortcutInfo shortcutInfo, int index) {
        // The free cell is searched and the view is added through the model's callback launcher,
        // while the database write goes through the launcher argument.
        Launcher callback = (Launcher) launcherModel.getCallback();
        if (callback == null) {
            return;
        }

        int[] pos = new int[2];
        SpaceFinder spaceFinder = new SpaceFinder(callback);
        // Looks for one free 1x1 cell, and pos receives its X and Y. If none is found, no shortcut
        // is created and nothing is reported.
        boolean foundCellSpan = spaceFinder.findSpace(pos, 1, 1);

        if (foundCellSpan) {
            // 获取Launcher的表格空白位置
            final long container = spaceFinder.getContainer();
            long screenId = spaceFinder.getScreenId();
            CellLayout layout = spaceFinder.getCellLayout();
            GuestLog.debugf(TAG, "ensureGuestShortcutInfo create shortcut for pkg(%s): container=%s, screenId=%s, X=%s, Y=%s",
                    shortcutInfo.getPackageNameInComponent(), container, screenId, pos[0], pos[1]
            );

            // 设置索引
            if (index >= 0) {
                // A negative index leaves the shortcut's index unset; syncShortcuts passes -1 for
                // installed apps and 0 for proceeding ones.
                GuestShortcuts.setIndex(shortcutInfo, index);
            }

            // 把shortcut放置到数据库中
            launcher.getModelWriter().addOrMoveItemInDatabase(shortcutInfo, container, screenId, pos[0], pos[1]);
            // The cell is also copied onto the in-memory item, so addInScreen places the view at
            // the cell just written to the database.
            shortcutInfo.container = container;
            shortcutInfo.cellX = pos[0];
            shortcutInfo.cellY = pos[1];

            // 创建shortcut
            View shortcut = callback.createShortcut(layout, shortcutInfo);

            // 把shortcut放置到已知的位置
            callback.getWorkspace().addInScreen(shortcut, shortcutInfo);


        }


    }

    /**
     * Empties both progress maps together; onInitApps calls it before rebuilding from the
     * service's lists.
     */
    private void clearPendingApks() {
        synchronized (pendingApks) {
            pendingApks.clear();
            progressMap.clear();
        }
    }

        /**
         * 当输入相关数据准备好，并launcher连接上的时候才触发调用
         */
    private void syncShortcuts() {
        // Holds the model's data lock so the item scan sees a stable set; the caller already holds
        // the write lock. The creations requested below finish later, outside this block.
        synchronized (LauncherModel.sBgDataModel) {
                // 获取已经存在的shortcut
            Map<String, ShortcutInfo> shortcuts = new HashMap<>();
            // Collects guest shortcuts keyed by guest package name. If a package has several, only
            // the last one seen is kept, which is enough because below only presence is checked.
            for (ItemInfo itemInfo : LauncherModel.sBgDataModel.itemsIdMap) {
                if (!(itemInfo instanceof ShortcutInfo)) {
                    continue;
                }
                ShortcutInfo shortcut = (ShortcutInfo) itemInfo;

                String pkgName = shortcut.getPackageNameInComponent();
                if (!GuestPkgNames.isGuestComponentPkg(pkgName)) {
                    continue;
                }

                pkgName = GuestPkgNames.toGuestPkg(pkgName);

                shortcuts.put(pkgName, shortcut);

                GuestLog.debugf(TAG, "load shortcutInfo for guest pkg(%s): %s", pkgName, shortcut);
            }

                // 把已经删除的架包的shortcut进行删除
            HashSet<String> pkgs = new HashSet<>();
            // A shortcut is stale only when its package is neither installed nor proceeding. Stale
            // names are turned back into component packages, which is the form the shortcuts
            // carry.
            for (String pkg : shortcuts.keySet()) {
                if (installedApps.containsKey(pkg)) {
                    continue;
                }

                if (proceedingApps.containsKey(pkg)) {
                    continue;
                }
                pkg = GuestPkgNames.toComponentPkg(pkg);
                pkgs.add(pkg);
            }
            removeShortcutsForPackages(pkgs);

                // 把已安装但是没有shortcut的也创建出来
            for (Map.Entry<String, GuestAppInfo> entry : installedApps.entrySet()) {
                String pkgName = entry.getKey();
                if (shortcuts.containsKey(pkgName)) {
                    continue;
                }
                ApkInfo apkInfo = entry.getValue().getApkInfo();
                // -1 leaves the index unset, and an existing shortcut found by the asynchronous
                // lookup is left unchanged.
                addShortcuts(apkInfo, -1);
                GuestLog.debugf(TAG, "newly create shortcutInfo for missing guest pkg: %s", pkgName);
            }

                // 把正在安装的但是没有创建shortcut的也创建出来
            for (Map.Entry<String, AppProceedInfo> entry : proceedingApps.entrySet()) {
                String pkgName = entry.getKey();
                if (shortcuts.containsKey(pkgName)) {
                    continue;
                }
                ApkInfo apkInfo = entry.getValue().apkInfo;
                // Index 0 is written to the new shortcut of a proceeding app, and also to any
                // existing shortcut the lookup finds.
                addShortcuts(apkInfo, 0);
                GuestLog.debugf(TAG, "newly create shortcutInfo for installing guest pkg: %s", pkgName);
            }


        }
        // Set once the requests are queued, not when they complete, since creation runs
        // asynchronously.
        shortcutsCreated = true;

        // Starting the poll thread here lets packages restored as pending by onInitApps show
        // progress.
        ensureProgressThread();
    }

    /**
     * Removes every launcher shortcut of the package, matched by its component package.
     */
    private void removeShortcut(String pkgName) {
        pkgName = GuestPkgNames.toComponentPkg(pkgName);
        ShortcutUpdater.removeShortcutsForPackage(launcherModel, pkgName);
    }

    private void removeShortcutsForPackages(HashSet<String> pkgs) {
        // The matcher is built for the current process user only.
        UserHandle user = Process.myUserHandle();
        ShortcutUpdater.removeShortcuts(launcherModel, ItemInfoMatcher.ofPackages(pkgs, user));
    }

    /**
     * Looks up the package's shortcuts asynchronously. If any exist, a non-negative index is
     * written to each and the launcher rebinds them; otherwise one new shortcut is created on the
     * UI thread under the data-model lock. Returns at once when apkInfo or launcher is null.
     */
    private static void updateOrCreateShortcuts(final Context context, final Launcher launcher, final LauncherModel launcherModel, final ApkInfo apkInfo, final int index) {
        if (apkInfo == null || launcher == null) {
            return;
        }

        String componentPkg = GuestPkgNames.toComponentPkg(apkInfo.pkgName);
        ShortcutUpdater.findShortcutsForPackageAsync(
                launcherModel,
                componentPkg,
                (task, shortcuts) -> {
                    // Found shortcuts are not duplicated; with a negative index they are left
                    // entirely unchanged.
                    if (shortcuts != null && shortcuts.size() > 0) {
                                // 修改shortcut的索引
                        if (index >= 0) {
                            for (ShortcutInfo shortcutInfo : shortcuts) {
                                GuestShortcuts.setIndex(shortcutInfo, index);
                                task.getModelWriter().updateItemInDatabase(shortcutInfo);
                            }

                                    // 让launcher更新快捷方式
                            task.bindUpdatedShortcuts(shortcuts, Process.myUserHandle());
                        }
                        return;
                    }

                    // Creation adds a view to the workspace, so it runs on the UI thread; it
                    // happens after the caller has returned and released its locks.
                    launcher.runOnUiThread(() -> {
                        synchronized (LauncherModel.sBgDataModel) {
                            ShortcutInfo shortcutInfo = GuestShortcuts.createShortcutInfo(context, apkInfo);
                            createGuestShortcut(launcher, launcherModel, shortcutInfo, index);
                        }
                    });
                });
    }

        /**
         * 给指定pkg创建shortcut，如果有shortcut，就不创建
         */
    private void addShortcuts(ApkInfo apkInfo, int index) {
        // Passes the current launcher, so a call made before setLauncher creates nothing.
        updateOrCreateShortcuts(context, launcher, launcherModel, apkInfo, index);
    }

    /**
     * 根据之前的进度值lastP，和最新的进度progress，计算出合适的进度
     *
     * @param progress 最新的进度值，输入
     * @param lastP    之前返回的总体进度，输入
     */
    private double computeProgress(GInstallProgress progress, double lastP) {
        // A stage maximum applies only when the service value has not passed the stored one. The
        // stored value then moves a quarter of the way toward that maximum, capped at it;
        // otherwise the service value is returned. Example: max 0.8, service 0.3, stored 0.4 gives
        // 0.4 + 0.4 × 0.25 = 0.5; stored 0.2 gives 0.3; max 0 gives the service value.
        double maxProgress = progress.getStageMaxProgress();
        double stepP = progress.getProgress();

        if (maxProgress > 0 && lastP >= stepP) {
            if (lastP >= maxProgress) {
                return maxProgress;
            }
            // Repeated rounds approach maxProgress without passing it: 0.5, 0.575, 0.63125, …
            // toward 0.8.
            return lastP + (maxProgress - lastP) * 0.25f;
        }
        // With no stage maximum, a lower service value also replaces the stored one, so the shown
        // value can drop.
        return stepP;
    }

    /**
     * Blocking install run on an executor thread. It notifies the start listeners, asks the
     * service to install, reports the outcome, and for action 1 or 2 dispatches a success or
     * failure result event. installGuestAppWithCallback passes the returned result's success flag
     * to its callback.
     */
    private AppProceedInfo installGuestApp(String source) {
        Log.d(TAG, "enter installGuestAppForSingleUser packageName=" + source);

        long start = System.currentTimeMillis();
        // Listeners hear of the attempt before the service call, however long it takes or whether
        // it fails.
        startListeners.dispatch(source);

        AppProceedInfo result = GuestAppService.get().installPackage(source, 0);
        EventReporter.get().reportInstall(GuestContextProvider.get().getContext(), source, result.isSuccess());

        long end = System.currentTimeMillis();
        Log.d(TAG, String.format("finish install (%s) cost (%d)", source, end - start));


        // 发送安装完成到UI更新
        if (result.action == 1 || result.action == 2) {
            Log.d(TAG, "onFinish notify result");
            InstallResultEvent event = new InstallResultEvent();
            if (result.isSuccess()) {
                event.setResult(InstallResultEvent.RESULT_SUCCESS);
            } else {
                event.setResult(InstallResultEvent.RESULT_FAILURE);
            }
            event.setPackageName(source);
            resultListeners.dispatch(event);

        }

        // A tip is shown only when the service has not already notified the finish itself.
        if (!result.isNotifiedFinish()) {
            TipsNotifier.showTips(context, source, result.msg);
        }

        return result;
    }


    /**
     * Reads the concurrent map without the lock. A package is added by onStartProceed for action 1
     * or 2 or by onInitApps. onFinishProceed for action 1 or 2 removes it, and the next onInitApps
     * clears the map.
     */
    public boolean isApkPending(String pkgName) {
        return pendingApks.containsKey(pkgName);
    }


    /**
     * A different launcher resets shortcutsCreated so it gets a full sync; passing the same
     * instance again changes nothing.
     */
    public void setLauncher(Launcher launcher) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            if (this.launcher == null || this.launcher != launcher) {
                shortcutsCreated = false;
                this.launcher = launcher;

                tryConnectLauncher();

            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on the AsyncPool executor. Unlike installGuestApp it dispatches no listener events; the
     * callback runs on the executor thread with the service's success flag.
     */
    public void reinstallApp(final String pkgName, final OperationCallback callback) {
        AsyncPool.get().executor().execute(() -> {

            Log.d(TAG, "reinstall: " + pkgName + " starting");
            AppProceedInfo result = GuestAppService.get().reinstallPackage(pkgName);
            if (!result.isNotifiedFinish()) {
                TipsNotifier.showTips(context, pkgName, result.msg);
            }

            boolean success = result.isSuccess();
            Log.d(TAG, "reinstall: " + pkgName + " success=" + success);
            if (callback != null) {
                callback.onComplete(pkgName, success);
            }

        });

    }

    /**
     * Runs on the executor in this order: the blocking service call, a report, an uninstall event
     * with CODE_SUCCESS or CODE_FAILURE, then the optional callback.
     */
    public void uninstallApp(final String pkgName, final OperationCallback callback) {
        AsyncPool.get().executor().execute(() -> {
            Log.d(TAG, "uninstall: " + pkgName + " starting");

            boolean success = GuestAppService.get().uninstallPackage(pkgName);

            Log.d(TAG, "uninstall: " + pkgName + " success=" + success);

            EventReporter.get().reportUninstall(
                    GuestContextProvider.get().getContext(),
                    pkgName,
                    success);

            UninstallResultEvent event = new UninstallResultEvent(pkgName);
            if (success) {
                event.setCode(UninstallResultEvent.CODE_SUCCESS);
            } else {
                event.setCode(UninstallResultEvent.CODE_FAILURE);
            }
            uninstallListeners.dispatch(event);

            if (callback != null) {
                callback.onComplete(pkgName, success);
            }
        });

    }

    /**
     * Service callback when a package operation starts. Actions 1 and 2 mark the package
     * proceeding and start progress tracking at 0, and action 2 also drops it from installedApps.
     * Action 3 moves it from installed to proceeding without progress tracking, and other actions
     * change nothing.
     */
    @Override
    public void onStartProceed(AppProceedInfo info) {
        if (info.apkInfo == null) {
            return;
        }

        // The poll thread is ensured before the package checks, so it starts even for an invalid
        // package name.
        ensureProgressThread();

        String pkgName = info.apkInfo.pkgName;
        if (!PkgUtils.isValidPackageName(pkgName)) {
            return;
        }

        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            GuestLog.debugf(TAG, "onStartProceed pkg(%s)", pkgName);

            boolean isProceeding = false;

            switch (info.action) {
                case 1:
                    proceedingApps.put(pkgName, info);
                    isProceeding = true;
                    break;
                case 2:
                    proceedingApps.put(pkgName, info);
                    installedApps.remove(pkgName);
                    isProceeding = true;
                    break;
                case 3:
                    proceedingApps.put(pkgName, info);
                    installedApps.remove(pkgName);
                    break;
                default:
                    break;
            }

            if (isProceeding) {
                putPendingApk(pkgName, info.apkInfo);

                // Before the first sync, the shortcut is left to syncShortcuts, which creates one
                // for each proceeding package.
                if (shortcutsCreated) {
                    addShortcuts(info.apkInfo, 0);
                }


                Log.d(TAG, "onStartProceed alive: " + progressThread);

            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the package from installedApps or, if it was not there, from proceedingApps.
     * Shortcuts are removed only when one of these removals found an entry.
     */
    @Override
    public void onLoadedPkgRemoved(String pkgName) {
        if (!PkgUtils.isValidPackageName(pkgName)) {
            return;
        }

        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            GuestLog.debugf(TAG, "onLoadedPkgRemoved pkg(%s)", pkgName);
            boolean changed = false;
            changed = installedApps.remove(pkgName) != null || changed;
            changed = changed || proceedingApps.remove(pkgName) != null;

            if (changed) {
                removeShortcut(pkgName);
            }


        } finally {
            lock.unlock();
        }
    }

    public void registerStartListener(Listener<String> listener) {
        startListeners.register(listener, 0);
    }

    /**
     * Service callback when an operation ends. The maps change only if the package was recorded as
     * proceeding. Progress tracking, shortcuts and messages follow the action either way.
     */
    @Override
    public void onFinishProceed(AppProceedInfo info) {
        ApkInfo apkInfo = info.apkInfo;
        if (apkInfo == null) {
            return;
        }

        String pkgName = apkInfo.pkgName;
        if (!PkgUtils.isValidPackageName(pkgName)) {
            return;
        }

        Lock lock = this.lock.writeLock();
        lock.lock();
        try {

            GuestLog.debugf(TAG, "onFinishProceed pkg(%s): %s", pkgName, info.isSuccess());

            AppProceedInfo origInfo = proceedingApps.get(pkgName);
            if (origInfo != null) {
                switch (info.action) {
                    case 1:
                    case 2:
                        proceedingApps.remove(pkgName);
                        // For action 1 or 2 the installed entry comes fresh from the service; if
                        // the service has none, the package is left in neither map.
                        GuestAppInfo installedApp = GuestAppService.get().getGuestApp(info.apkInfo.pkgName);
                        if (installedApp != null) {
                            installedApps.put(pkgName, installedApp);
                        }
                        break;
                    case 3:
                        proceedingApps.remove(pkgName);
                        // A failed removal leaves the app installed with the service.
                        GuestAppInfo keptApp = info.isSuccess() ? null : GuestAppService.get().getGuestApp(pkgName);
                        if (keptApp != null) {
                            installedApps.put(pkgName, keptApp);
                        }
                        break;
                    default:
                        break;
                }
            }

            if (info.action == 1 || info.action == 2) {
                // Tracking stops whether the operation succeeded or failed.
                removePendingApk(pkgName);

                if (info.isSuccess()) {
                    ensureShortcut(pkgName);
                } else {
                    String appName = info.apkInfo.getName();
                    if (appName != null) {
                        appName = appName.trim();
                    }


                    // Failures with these two helper codes show no error tip; any other failure
                    // shows the prefixed service message.
                    if (info.code != AppProceedInfo.Code.HELPER_NO_INSTALL &&
                            info.code != AppProceedInfo.Code.HELPER_NO_REL_START) {
                        String errPrefix = GuestContextProvider.get().getString(R.string.proceed_package_unexpected_err_prefix, appName);
                        TipsNotifier.showTips(context, appName, errPrefix + info.msg);
                    }


                    // After a failure, the shortcut is kept only if the service still has the app.
                    if (GuestAppService.get().getGuestApp(pkgName) != null) {
                        ensureShortcut(pkgName);
                    } else {
                        removeShortcut(pkgName);
                    }

                }

                // Refreshes the launcher for the package after either outcome.
                updatePackages(pkgName);

            } else if (info.action == 3) {
                if (info.isSuccess()) {
                    removeShortcut(pkgName);
                    updatePackages(pkgName);
                } else {
                    // On failure, action 3 keeps the shortcut and only shows a long toast.
                    Toasts.show(context, "Remove app failed!",
                            Toast.LENGTH_LONG);
                }
            }

                // 记录已导入
            if (info.action == 1) {
                // Recorded for action 1 whatever the outcome; ImportedRecord writes the flag only
                // once.
                ImportedRecord.getInstance().markImported(context, pkgName);
            }
        } finally {
            lock.unlock();
        }


    }

    /**
     * Only a package already in installedApps is updated; a replacement for a proceeding or
     * unknown package is ignored.
     */
    @Override
    public void onLoadedPkgReplaced(GuestAppInfo info) {
        if (!PkgUtils.isValidPackageName(info.packageName)) {
            return;
        }

        Lock lock = this.lock.writeLock();
        lock.lock();
        try {

            String pkgName = info.packageName;

            GuestLog.debugf(TAG, "onLoadedPkgReplaced pkg(%s)", pkgName);

            GuestAppInfo origInfo = installedApps.get(pkgName);
            if (origInfo != null) {
                installedApps.put(pkgName, info);

                ensureShortcut(info.packageName);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Accepts the package only when it is neither installed nor proceeding, so packages under way
     * are added by onFinishProceed instead. Before the first sync, the shortcut is left to
     * syncShortcuts.
     */
    @Override
    public void onLoadedPkgAdded(GuestAppInfo info) {
        if (!PkgUtils.isValidPackageName(info.packageName)) {
            return;
        }

        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            String pkgName = info.packageName;

            GuestLog.debugf(TAG, "onLoadedPkgAdded pkg(%s)", pkgName);
            GuestAppInfo origInfo = installedApps.get(pkgName);
            if (origInfo == null && proceedingApps.get(pkgName) == null) {
                installedApps.put(pkgName, info);

                if (shortcutsCreated) {
                    addShortcuts(info.getApkInfo(), -1);
                }

                // Also runs before the first sync, when the shortcut may not exist yet.
                ensureShortcut(info.packageName);
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Rebuilds all state from the service's lists; on error a tip is shown and the previous maps
     * stay as they were. shortcutsCreated is not reset here, so after the first sync a later call
     * refreshes the maps without syncing shortcuts again.
     */
    @Override
    public void onInitApps(List<GuestAppInfo> installed, List<AppProceedInfo> proceeding, Throwable err) {
        if (err != null) {
            TipsNotifier.showTips(context, context.getString(R.string.tips_load_app_error_title),
                    context.getString(R.string.tips_load_app_error_msg));
            return;
        }

        Log.d(TAG, "intiApps: " + installed.size());
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // loaded stays false until both maps are rebuilt, and everything below runs under the
            // write lock.
            this.loaded = false;
            clearPendingApks();
            installedApps.clear();
            proceedingApps.clear();
            // Only entries with action 1 or 2, a non-null apkInfo and a valid package become
            // proceeding and pending at 0.
            for (AppProceedInfo info : proceeding) {
                boolean keepProceeding = false;
                switch (info.action) {
                    case 1:
                        keepProceeding = true;
                        break;
                    case 2:
                        keepProceeding = true;
                        break;
                    default:
                        break;
                }


                if (keepProceeding) {
                    if (info.apkInfo == null) {
                        continue;
                    }

                    String pkgName = info.apkInfo.pkgName;
                    if (!PkgUtils.isValidPackageName(pkgName)) {
                        continue;
                    }

                    putPendingApk(pkgName, info.apkInfo);
                    proceedingApps.put(pkgName, info);
                }
            }

            for (GuestAppInfo info : installed) {

                String pkgName = info.packageName;
                if (!PkgUtils.isValidPackageName(pkgName)) {
                    continue;
                }

                // A package that is both installed and proceeding is kept only as proceeding;
                // onFinishProceed later moves it into installedApps.
                if (proceedingApps.containsKey(pkgName)) {
                    continue;
                }

                installedApps.put(pkgName, info);
            }
            loaded = true;

            tryConnectLauncher();

        } finally {
            lock.unlock();
        }
    }

    public void registerProgressListener(Listener<InstallProgressEvent> listener) {
        progressListeners.register(listener, 0);
    }

    public void registerResultListener(Listener<InstallResultEvent> listener) {
        resultListeners.register(listener, 0);
    }

    public void registerUninstallListener(Listener<UninstallResultEvent> listener) {
        uninstallListeners.register(listener, 0);
    }

    /**
     * Read without the lock.
     */
    public Launcher getLauncher() {
        return launcher;
    }

    /**
     * Returns a copy, so callers cannot change the map; taken under the read lock.
     */
    public List<GuestAppInfo> getInstalledApps() {
        // Order follows the HashMap and is unspecified.
        ArrayList<GuestAppInfo> list = new ArrayList<>();
        Lock lock = this.lock.readLock();
        lock.lock();
        try {
            list.addAll(installedApps.values());
        } finally {
            lock.unlock();
        }
        return list;
    }


    public void installApp(AppInfo appInfo) {
        installGuestAppWithCallback(appInfo.packageName, null);
    }

    /**
     * The install and the callback both run on an AsyncPool executor thread; the callback gets the
     * success flag of the service result.
     */
    public void installGuestAppWithCallback(final String source, final OperationCallback callback) {
        AsyncPool.get().executor().execute(() -> {
            AppProceedInfo result = installGuestApp(source);
            if (callback != null) {
                callback.onComplete(source, result.isSuccess());
            }
        });
    }

    /**
     * Called on the thread that ran the operation, with the package name as passed in.
     */
    public interface OperationCallback {
        void onComplete(String pkgName, boolean success);
    }


}
