// Stand-in for the launcher host's package-change task: on an update, rebinds the shortcuts of those packages.
package com.android.launcher3.model;

import android.os.UserHandle;
import android.util.Log;

import com.android.launcher3.AllAppsList;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.util.ItemInfoMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class PackageUpdatedTask extends BaseModelUpdateTask {

    public static final int OP_UPDATE = 2;
    private static final String TAG = "PackageUpdatedTask";

    private final int mOp;
    private final UserHandle mUser;
    private final String[] mPackages;

    public PackageUpdatedTask(int op, UserHandle user, String... packages) {
        mOp = op;
        mUser = user;
        mPackages = packages;
    }

    @Override
    public void execute(LauncherAppState app, BgDataModel dataModel, AllAppsList apps) {
        // Other ops are only logged; Launcher3 also handles adds, removes and suspends.
        if (mOp != OP_UPDATE) {
            Log.w(TAG, "unsupported op " + mOp);
            return;
        }
        ItemInfoMatcher matcher = ItemInfoMatcher.ofPackages(new HashSet<>(Arrays.asList(mPackages)), mUser);
        ArrayList<ShortcutInfo> updated = new ArrayList<>();
        synchronized (dataModel) {
            for (ItemInfo info : dataModel.itemsIdMap) {
                if (info instanceof ShortcutInfo && matcher.matchesItem(info)) updated.add((ShortcutInfo) info);
            }
        }
        // Rebinds shortcuts unchanged; Launcher3 first refreshes their titles and icons.
        bindUpdatedShortcuts(updated, mUser);
    }
}
