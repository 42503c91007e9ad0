/*
 * Checks the placeholder shortcut made for a guest app that is still installing. Its target keeps
 * the host class name but uses the guest component package, which maps back to the host package.
 * Its level becomes the install progress, its status carries flags 2|8, and the launcher draws its
 * view dimmed.
 */
package com.seltatra.hider.launcher;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;

import com.android.launcher3.AppInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.hider.helper.GuestPkgNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestPromiseAppInfoTest {

    @Test
    public void promiseShortcutTargetsGuestComponentAndShowsInstalling() {
        AppInfo app = new AppInfo();
        app.packageName = "com.example.host";
        app.componentName = new ComponentName(app.packageName, "com.example.host.Main");
        app.intent = new Intent().setComponent(app.componentName);
        GuestPromiseAppInfo promise = new GuestPromiseAppInfo(app);
        // Level 30 must come back unchanged as the shortcut's install progress.
        promise.level = 30;

        ShortcutInfo si = promise.makeShortcut();
        ComponentName target = si.getTargetComponent();
        assertEquals(GuestPkgNames.toComponentPkg("com.example.host"), target.getPackageName());
        assertEquals("com.example.host", GuestPkgNames.toGuestPkg(target.getPackageName()));
        assertEquals("com.example.host.Main", target.getClassName());
        assertEquals(30, si.getInstallProgress());
        assertEquals(2 | 8, si.status);

        Launcher launcher = SpaceFinderTest.freshLauncher();
        // The shortcut is created with no parent. Its 0.6 alpha is the same dimming that
        // installing shortcuts get from the shortcut updater.
        assertEquals(0.6f, launcher.createShortcut(null, si).getAlpha(), 0.01f);
    }
}
