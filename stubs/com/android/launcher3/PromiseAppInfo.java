// Stand-in for the launcher host's promise app (Launcher3-style): an app still being installed, with its install level.
package com.android.launcher3;

public class PromiseAppInfo extends AppInfo {

    public int level = 0;

    public PromiseAppInfo(AppInfo info) {
        super(info);
    }

    public ShortcutInfo makeShortcut() {
        ShortcutInfo shortcutInfo = new ShortcutInfo(this);
        shortcutInfo.setInstallProgress(level);
        return shortcutInfo;
    }
}
