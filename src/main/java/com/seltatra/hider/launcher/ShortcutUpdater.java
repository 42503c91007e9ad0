/*
 * Queues launcher model tasks that find the shortcuts whose target component matches an
 * ItemInfoMatcher. Each task rewrites the matches through a ShortcutFilter, saves them and rebinds
 * them. Static helpers take a matcher or a package name and enqueue an anonymous ShortcutUpdater
 * on the model's update queue. Its execute scans the shared background data model under that
 * model's lock through getShortcuts. findShortcut instead scans on the caller's thread. Removal
 * and package refresh hand off to the launcher's own tasks.
 */
package com.seltatra.hider.launcher;

import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import base.commons.lib.util.LogTag;

import com.android.launcher3.AllAppsList;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.model.BaseModelUpdateTask;
import com.android.launcher3.model.BgDataModel;
import com.android.launcher3.model.PackageUpdatedTask;
import com.android.launcher3.util.ItemInfoMatcher;
import com.seltatra.hider.guest.ShortcutStatusHelper;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Helper to quickly find/update shortcuts that passed the filter
 */
public abstract class ShortcutUpdater extends BaseModelUpdateTask {

    private static final String TAG = LogTag.of(ShortcutUpdater.class);


    public static void updateShortcuts(LauncherModel models, ItemInfoMatcher matcher,
                                ShortcutFilter shortcutFilter) {
        updateShortcutsWithCallback(models, matcher, shortcutFilter, null);
    }

    /**
     * Runs later on the model's task queue, not on the caller's thread.
     */
    public static void updateShortcutsWithCallback(LauncherModel models, ItemInfoMatcher matcher,
                                                   ShortcutFilter shortcutFilter, Callback callback) {

        // An anonymous ShortcutUpdater is used so execute can call the instance method
        // getShortcuts.
        models.enqueueModelUpdateTask(new ShortcutUpdater() {
            @Override
            public void execute(LauncherAppState app, BgDataModel dataModel, AllAppsList apps) {

                ArrayList<ShortcutInfo> shortcuts = getShortcuts(matcher);

                // With no match, the filter, database writes, binding and callback are all
                // skipped.
                if (shortcuts.size() > 0) {
                    shortcuts = shortcutFilter.filter(shortcuts);

                    UserHandle myUser = Process.myUserHandle();
                    for (ShortcutInfo si : shortcuts) {
                        // Each shortcut in the filter's returned list is written, so that list
                        // decides what is saved and bound.
                        getModelWriter().updateItemInDatabase(si);
                    }
                    // All shortcuts are bound under the current process user.
                    bindUpdatedShortcuts(shortcuts, myUser);
                    // Runs on the model queue after the writes and the bind, and only when
                    // something matched.
                    if (null != callback) callback.run();
                }
            }

        });
    }

    public static void updateShortcutsForPackage(LauncherModel models, String packageName,
                                                 ShortcutFilter shortcutFilter) {
        updateShortcutsForPackageWithCallback(models, packageName, shortcutFilter, null);
    }

    public static void updateShortcutsForPackageWithCallback(LauncherModel models, String packageName,
                                                             ShortcutFilter shortcutFilter, Callback callback) {
        updateShortcutsWithCallback(models,
                ItemInfoMatcher.ofPackage(packageName),
                shortcutFilter, callback);
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Every matched shortcut of the package ends with status 0.
     */
    public static void resetShortcutStatusForPackage(LauncherModel models, String packageName) {
        updateShortcutsForPackage(models, packageName, ResetStatusFilter.INSTANCE);
    }

    /**
     * A plain BaseModelUpdateTask is enough here since no shortcut scan is needed.
     */
    public static void removeShortcuts(LauncherModel models, ItemInfoMatcher matcher) {

        models.enqueueModelUpdateTask(new BaseModelUpdateTask() {

            @Override
            public void execute(LauncherAppState app, BgDataModel dataModel, AllAppsList apps) {
                deleteAndBindComponentsRemoved(matcher);
            }
        });
    }

    public static void removeShortcutsForPackage(LauncherModel models, String packageName) {
        removeShortcuts(models, ItemInfoMatcher.ofPackage(packageName));
    }

    /**
     * Returns the first match in itemsIdMap iteration order, or null, while holding the background
     * model's lock on the caller's thread.
     */
    public static ShortcutInfo findShortcut(ItemInfoMatcher matcher) {

        synchronized (LauncherModel.sBgDataModel) {
            for (ItemInfo info : LauncherModel.sBgDataModel.itemsIdMap) {
                if (!(info instanceof ShortcutInfo)) continue;
                ShortcutInfo si = (ShortcutInfo) info;
                if (null == si.getTargetComponent()) continue;
                if (!matcher.matches(si, si.getTargetComponent())) continue;
                return si;
            }
            return null;
        }
    }

    public static ShortcutInfo findShortcutForPackage(String packageName) {
        return findShortcut(ItemInfoMatcher.ofPackage(packageName));
    }

    /**
     * The callback runs on the model queue even when the list is empty, and receives the task
     * itself so it can schedule further work.
     */
    public static void findShortcutsAsync(LauncherModel models, ItemInfoMatcher matcher, ShortcutListCallback callback) {

        models.enqueueModelUpdateTask(new ShortcutUpdater() {

            @Override
            public void execute(LauncherAppState app, BgDataModel dataModel, AllAppsList apps) {

                ArrayList<ShortcutInfo> shortcuts = getShortcuts(matcher);
                Log.d(getTag(), new StringBuilder()
                        .append("findShortcutsAsync found:")
                        .append(shortcuts.size()).toString());
                callback.onResult(this, shortcuts);
            }
        });
    }

    public static void findShortcutsForPackageAsync(LauncherModel models, String packageName, ShortcutListCallback callback) {
        findShortcutsAsync(models, ItemInfoMatcher.ofPackage(packageName), callback);
    }

    public static void progressShortcutsAsync(LauncherModel models, String packageName, int progress) {
        Log.d(TAG, "progressShortcutsAsync " + packageName + " " + progress);
        updateShortcutsForPackage(models, packageName, new ProgressShortcutFilter(progress));
    }

    /**
     * Sets every shortcut of the package to the given value and binds them as restore items;
     * unlike the filter path, nothing is written to the database.
     */
    private static void restoreShortcuts(LauncherModel model, String packageName, int loadingOrWaiting) {

        findShortcutsForPackageAsync(model, packageName, (task, shortcuts) -> {

            HashSet<ShortcutInfo> updatedShortCuts = new HashSet<>();
            for (ShortcutInfo shortcutInfo : shortcuts) {
                ShortcutStatusHelper.setProgress(shortcutInfo, loadingOrWaiting);
                updatedShortCuts.add(shortcutInfo);
            }
            // Binding goes through a callback task scheduled from this model task, with the set
            // built on the model thread.
            task.scheduleCallbackTask(cb -> cb.bindRestoreItemsChange(updatedShortCuts));
        });
    }

    /**
     * Queues the launcher's standard update operation for the named packages under the current
     * process user.
     */
    public static void updatePackages(LauncherModel models, String... packages) {
        models.enqueueModelUpdateTask(new PackageUpdatedTask(PackageUpdatedTask.OP_UPDATE,
                Process.myUserHandle(), packages));
    }

    /**
     * Builds a new list on each call; shortcuts with no target component are skipped because the
     * matcher is given that component.
     */
    public ArrayList<ShortcutInfo> getShortcuts(ItemInfoMatcher matcher) {

        synchronized (LauncherModel.sBgDataModel) {
            ArrayList<ShortcutInfo> ret = new ArrayList<>();
            for (ItemInfo info : LauncherModel.sBgDataModel.itemsIdMap) {
                if (!(info instanceof ShortcutInfo)) continue;
                ShortcutInfo si = (ShortcutInfo) info;
                if (null == si.getTargetComponent()) continue;
                if (!matcher.matches(si, si.getTargetComponent())) continue;
                ret.add(si);
            }
            return ret;
        }
    }

    public ArrayList<ShortcutInfo> getShortcutsForPackage(String packageName) {
        return getShortcuts(ItemInfoMatcher.ofPackage(packageName));
    }

    public interface ShortcutListCallback {
        void onResult(BaseModelUpdateTask task, ArrayList<ShortcutInfo> shortcuts);
    }

    /**
     * Implementations may change items in place; the returned list is what gets saved and bound.
     */
    public interface ShortcutFilter {
        ArrayList<ShortcutInfo> filter(ArrayList<ShortcutInfo> shortcutInfos);
    }

    public interface Callback {
        void run();
    }
}
