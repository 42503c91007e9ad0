/*
 * Builds launcher ShortcutInfo items for guest APKs and sets their rank.
 */
package com.seltatra.hider.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.launcher3.AppInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.gaia.remote.ApkInfo;

public final class GuestShortcuts {

    private GuestShortcuts() {
    }

    /**
     * The shortcut targets the guest's component package, so it is told apart from host apps.
     */
    public static ShortcutInfo createShortcutInfo(Context context, ApkInfo apkInfo) {
        AppInfo appInfo = new AppInfo();
        appInfo.title = apkInfo.getName();
        appInfo.packageName = GuestPkgNames.toComponentPkg(apkInfo.pkgName);
        // The component pairs the guest's component package with the Launcher class name, so the
        // shortcut's intent names a package that GuestPkgNames.isGuestComponentPkg accepts.
        appInfo.componentName = new ComponentName(appInfo.packageName, Launcher.class.getName());
        appInfo.intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(appInfo.componentName);
        return new ShortcutInfo(appInfo);
    }

    public static void setIndex(ShortcutInfo shortcutInfo, int index) {
        // The index is stored unchanged as the rank; no range is checked.
        shortcutInfo.rank = index;
    }
}
