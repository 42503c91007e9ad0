// Stand-in for the launcher host's app entry (Launcher3-style): an installed app's label, package and launch intent.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Intent;

public class AppInfo extends ItemInfo {

    public String packageName;
    public ComponentName componentName;

    public AppInfo() {
    }

    public AppInfo(AppInfo info) {
        title = info.title;
        user = info.user;
        packageName = info.packageName;
        componentName = info.componentName;
        intent = info.intent == null ? null : new Intent(info.intent);
    }
}
