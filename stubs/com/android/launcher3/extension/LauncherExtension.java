// Stand-in for the launcher host's main extension point: workspace loaded, badges, new intents, back with nothing to close.
package com.android.launcher3.extension;

import android.content.Intent;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.badge.BadgeInfo;

public interface LauncherExtension extends ExtensionBase {

    void onWorkspaceLoaded(Launcher launcher);

    ExtensionResult<BadgeInfo> getBadgeInfo(Launcher launcher, ItemInfo itemInfo);

    void onNewIntent(Launcher launcher, Intent intent);

    boolean onNoOpBackPressed(Launcher launcher);
}
