// Stand-in for the launcher host's workspace shortcut (Launcher3-style): title, launch intent, install status and progress.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Intent;

public class ShortcutInfo extends ItemInfo {

    public static final int FLAG_AUTOINSTALL_ICON = 2;
    public static final int FLAG_INSTALL_SESSION_ACTIVE = 8;

    public int status;
    private int mInstallProgress;

    public ShortcutInfo(AppInfo info) {
        title = info.title;
        user = info.user;
        intent = new Intent(info.intent);
    }

    public void setInstallProgress(int progress) {
        mInstallProgress = progress;
        status |= FLAG_INSTALL_SESSION_ACTIVE;
    }

    public int getInstallProgress() {
        return mInstallProgress;
    }

    public boolean isInstalling() {
        return (status & (FLAG_AUTOINSTALL_ICON | FLAG_INSTALL_SESSION_ACTIVE)) != 0;
    }

    public String getPackageNameInComponent() {
        ComponentName cn = getTargetComponent();
        return cn == null ? null : cn.getPackageName();
    }
}
