/*
 * Connects this app to the launcher. Once the workspace loads, it initializes launcher helpers,
 * installs a callbacks object and starts the loader. It also registers a badge listener on a
 * background thread. Activity and permission results reaching the launcher go to the shared
 * ModuleCallbacks and ActivityResultDispatcher, which other code reaches through the static
 * getters. An intent naming a guest package opens that guest, both for the launching intent after
 * loading and for later intents through onNewIntent. A back press with nothing else to do locks
 * the app and sends the task to the back.
 */
package com.seltatra.hider.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import base.commons.lib.module.ModuleCallbacks;
import base.commons.lib.util.LogTag;
import base.text.util.strings.StringFormatter;

import com.android.launcher3.AppInfo;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherCallbacks;
import com.android.launcher3.badge.BadgeInfo;
import com.android.launcher3.extension.LauncherExtension;
import com.android.launcher3.util.PackageUserKey;
import com.seltatra.gaia.Stopwatch;
import com.seltatra.gaia.client.service.ClientManager;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.hider.support.LauncherInitializer;
import com.seltatra.hider.support.LockManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

public class HiderLauncherExtension implements LauncherExtension {

    private static final String TAG = LogTag.of(HiderLauncherExtension.class);
    /**
     * Static, so every instance of this extension shares one ModuleCallbacks and one result
     * dispatcher.
     */
    private static ModuleCallbacks callbackHelper = new ModuleCallbacks();
    private static ActivityResultDispatcher resultHandler = new ActivityResultDispatcher();
    /**
     * Only the two result callbacks do work; every other hook is empty and the boolean hooks
     * return false.
     */
    private static LauncherCallbacks launcherCallbacks = new LauncherCallbacks() {

        @Override
        public void onCreate(Bundle savedInstanceState) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }


        @Override
        public void onSaveInstanceState(Bundle outState) {
        }

        @Override
        public boolean startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
            return false;
        }

        @Override
        public void bindAllApplications(ArrayList<AppInfo> apps) {
        }

        @Override
        public void onLauncherProviderChange() {
        }

        @Override
        public boolean hasSettings() {
            return false;
        }

        @Override
        public boolean handleBackPressed() {
            return false;
        }

        @Override
        public void onHomeIntent(boolean internalStateHandled) {

        }


        @Override
        public void onTrimMemory(int level) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Activity results go only to the dispatcher, whose helper belongs to the latest
            // permission request.
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Permission results go to both helpers, ModuleCallbacks first.
            callbackHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
            resultHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onAttachedToWindow() {

        }

        @Override
        public void onDetachedFromWindow() {

        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

    };

    public static ModuleCallbacks getCallbackHelper() {
        return callbackHelper;
    }

    public static ActivityResultDispatcher getResultHandler() {
        return resultHandler;
    }

    /**
     * Null until onWorkspaceLoaded runs; getBadgeInfo checks for that.
     */
    private BadgeManager badgeManager;

    /**
     * Opens the guest package named in the intent, if there is one.
     */
    private void handleIntent(Launcher launcher, Intent intent) {
        // Without the extra the value is null and no guest is opened.
        String guestPackageName = intent.getStringExtra("KEY_EXTRA_GUEST_PKG");
        Log.d(TAG, "intent " + guestPackageName);
        if (guestPackageName != null) {
            GuestPackageHelper.openGuest(launcher, guestPackageName);
        }
    }

    @Override
    public void onWorkspaceLoaded(Launcher launcher) {
        // Times the setup steps; the laps and summary only go to the debug log.
        Stopwatch timer = new Stopwatch("####");
        timer.start();

        // init launcher3 helper
        LauncherInitializer.init(launcher);

        // The helper is initialized with the launcher before the callbacks that forward results
        // into it are installed.
        callbackHelper.init(launcher);
        launcher.setLauncherCallbacks(launcherCallbacks);

        // A missing EXTRA_FORCE_RELOAD counts as false.
        boolean forceReload = launcher.getIntent().getBooleanExtra("EXTRA_FORCE_RELOAD", false);
        // The launching intent is handled in the loader's completion callback, not right away, so
        // the guest is opened with the launcher the loader hands back.
        LoaderHolder.getInstance().getLoader().load(launcher, forceReload,
                loadedLauncher -> handleIntent(loadedLauncher, loadedLauncher.getIntent()));

        Log.d(TAG, StringFormatter.builder("")
                .append(timer.lap("start loader thread")).toString());

        // Created on this thread before the background thread starts, so registerBadgerListener
        // sees the manager.
        badgeManager = new BadgeManager(launcher);
        new Thread(this::registerBadgerListener).start();
        Log.d(TAG, StringFormatter.builder("")
                .append(timer.lap("other work")).toString());

        Log.d(TAG, StringFormatter.builder("")
                .append(timer.summary()).toString());
    }

    private void registerBadgerListener() {
        // Any Throwable is caught, logged and reported with HOST process tags, so a failed
        // registration does not escape the background thread.
        try {
            ClientManager.get().setBadgerChangeListener(badgeManager);
        } catch (Throwable e) {
            Log.e(TAG, "BadgerChangeListener register failed", e);
            Bundle extra = new Bundle();
            extra.putString("PROCESS_TYPE", "HOST");
            extra.putString("MSG", "BadgerChangeListener register failed");
            ErrorReporter.get().report(e, "MODULE_INIT_ERROR", extra);
        }
    }

    public BadgeManager getBadgeManager() {
        return badgeManager;
    }

    @Override
    public ExtensionResult<BadgeInfo> getBadgeInfo(Launcher launcher, ItemInfo itemInfo) {
        // Before the workspace has loaded the badge is null, yet the result is still built with
        // true.
        BadgeInfo badgeInfo = badgeManager != null ? badgeManager.getBadgeInfo(PackageUserKey.fromItemInfo(itemInfo)) : null;
        return new ExtensionResult<>(true, badgeInfo);
    }

    @Override
    public void onNewIntent(Launcher launcher, Intent intent) {
        handleIntent(launcher, intent);
    }

    @Override
    public boolean onNoOpBackPressed(Launcher launcher) {
        // Locks before moving the task to the back, and returns true every time.
        LockManager.getInstance().lock();
        launcher.moveTaskToBack(true);
        return true;
    }
}
