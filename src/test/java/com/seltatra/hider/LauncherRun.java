/*
 * Drives the real launcher end to end and prints one line per shortcut view in its window: title,
 * target package, screen, cell, status, install progress and badge count. Host apps are registered
 * before the launcher starts. The launcher class is taken from the app's own launch intent.
 * Install callbacks fill a concurrent map that the test thread polls. The badge update is flushed
 * before the view tree is walked, so the printed counts include it.
 */
package com.seltatra.hider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.ModelSync;
import com.seltatra.gaia.HostApps;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.hider.guest.GuestAppManager;
import com.seltatra.hider.launcher.LoaderHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * The start command of the README (not part of the test run): starts the app's launcher activity, installs two guest
 * apps from apps on the host, gives one a badge and prints what the launcher shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Polls every 50 ms for at most 30 seconds and flushes ModelSync each round so queued model
     * work can run. A timeout does not fail; the run just continues. The last flush drains work
     * queued after the condition turned true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ModelSync.flush();
            Thread.sleep(50);
        }
        ModelSync.flush();
    }

    private static void print(View view) {
        if (view instanceof BubbleTextView) {
            // The tag of every BubbleTextView is cast to ShortcutInfo, so a shortcut view tagged
            // with another type would throw here.
            ShortcutInfo si = (ShortcutInfo) view.getTag();
            System.out.printf("%-8s %-32s screen=%d cell=(%d,%d) status=%d progress=%d badge=%d%n", si.title,
                    si.getPackageNameInComponent(), si.screenId, si.cellX, si.cellY, si.status,
                    si.getInstallProgress(), ((BubbleTextView) view).getBadgeCount());
        } else if (view instanceof ViewGroup) {
            // Recurses depth-first, so shortcuts inside nested containers such as folders or cell
            // layouts are printed too. Leaves that are neither shortcuts nor groups print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void run() throws Exception {
        HostApps.install("com.example.notes", "Notes");
        HostApps.install("com.example.chess", "Chess");
        // Resolves the activity the manifest declares as this package's launcher, so the run
        // follows the manifest rather than a fixed class.
        Intent start = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(launcherClass, start).setup().get();
        GuestAppManager manager = LoaderHolder.getInstance().getAppManager(ctx);
        // Installs start only after the manager reports this exact activity instance as its
        // launcher.
        waitFor(() -> manager.getLauncher() == launcher);

        // Each callback stores package to success, so the map reaches size 2 once both installs
        // have answered, whatever their outcome.
        Map<String, Boolean> done = new ConcurrentHashMap<>();
        manager.installGuestAppWithCallback("com.example.notes", done::put);
        manager.installGuestAppWithCallback("com.example.chess", done::put);
        waitFor(() -> done.size() == 2);
        GuestActivityManager.getInstance().updateBadge(new BadgerInfo("com.example.notes", 3));
        // The condition is already true, so this only runs the final flush that carries the queued
        // badge update to the views before printing.
        waitFor(() -> true);

        System.out.println("installed: " + done);
        print(launcher.getWindow().getDecorView());
    }
}
