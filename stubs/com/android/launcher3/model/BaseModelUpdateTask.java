// Stand-in for the launcher host's model task (Launcher3-style): runs on the model thread, binds back on the UI thread.
package com.android.launcher3.model;

import android.os.UserHandle;

import com.android.launcher3.AllAppsList;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.util.ItemInfoMatcher;

import java.util.ArrayList;

public abstract class BaseModelUpdateTask implements Runnable {

    private LauncherAppState mApp;
    private LauncherModel mModel;
    private AllAppsList mAllAppsList;

    public void init(LauncherAppState app, LauncherModel model, AllAppsList allAppsList) {
        mApp = app;
        mModel = model;
        mAllAppsList = allAppsList;
    }

    @Override
    public final void run() {
        // Runs even before any load; Launcher3 skips the task while its model is not loaded.
        execute(mApp, LauncherModel.sBgDataModel, mAllAppsList);
    }

    public abstract void execute(LauncherAppState app, BgDataModel dataModel, AllAppsList apps);

    public ModelWriter getModelWriter() {
        return mModel.getWriter();
    }

    public void scheduleCallbackTask(LauncherModel.CallbackTask task) {
        LauncherModel.Callbacks callbacks = mModel.getCallback();
        if (callbacks == null) return;
        mModel.runOnUiThread(() -> {
            if (callbacks == mModel.getCallback()) task.execute(callbacks);
        });
    }

    public void bindUpdatedShortcuts(ArrayList<ShortcutInfo> updatedShortcuts, UserHandle user) {
        if (updatedShortcuts.isEmpty()) return;
        ArrayList<ShortcutInfo> updated = new ArrayList<>(updatedShortcuts);
        scheduleCallbackTask(cb -> cb.bindShortcutsUpdated(updated, user));
    }

    protected void deleteAndBindComponentsRemoved(ItemInfoMatcher matcher) {
        ArrayList<ItemInfo> removed = getModelWriter().deleteItemsFromDatabase(matcher);
        if (!removed.isEmpty()) scheduleCallbackTask(cb -> cb.bindItemsRemoved(removed));
    }
}
