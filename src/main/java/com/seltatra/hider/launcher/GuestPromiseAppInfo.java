/*
 * Installing-app entry for a guest package. The constructor maps the package and component package
 * through GuestPkgNames.toComponentPkg and rebuilds the launch intent for the mapped component.
 * makeShortcut turns the entry into a shortcut that shows install progress.
 */
package com.seltatra.hider.launcher;

import android.content.ComponentName;
import android.content.Intent;

import base.commons.lib.util.LogTag;

import com.android.launcher3.AppInfo;
import com.android.launcher3.PromiseAppInfo;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.hider.helper.GuestPkgNames;

public class GuestPromiseAppInfo extends PromiseAppInfo {

    private static final String TAG = LogTag.of(GuestPromiseAppInfo.class);

    public GuestPromiseAppInfo(AppInfo appInfo) {
        super(appInfo);
        packageName = GuestPkgNames.toComponentPkg(appInfo.packageName);
        // componentName here is the value set by the superclass; only its package part is mapped,
        // and the class name is kept.
        componentName = new ComponentName(GuestPkgNames.toComponentPkg(componentName.getPackageName()),
                componentName.getClassName());
        // The intent is rebuilt so that launching targets the mapped component rather than the one
        // the superclass set.
        intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(componentName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    public ShortcutInfo makeShortcut() {
        ShortcutInfo shortcutInfo = new ShortcutInfo(this);
        // Progress comes from the inherited level field; the two flags are OR-ed in, keeping any
        // status bits already set.
        shortcutInfo.setInstallProgress(level);
        shortcutInfo.status |= ShortcutInfo.FLAG_AUTOINSTALL_ICON | ShortcutInfo.FLAG_INSTALL_SESSION_ACTIVE;
        return shortcutInfo;
    }
}
