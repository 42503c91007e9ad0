/*
 * Exercises the guest app manager three ways. It runs full installs and uninstalls through a
 * running launcher, calls the private progress formula directly, and drives the start and finish
 * proceed events by hand. Asynchronous work is awaited by polling with ModelSync flushes. Each
 * outcome is cross-checked through the per-call callbacks, the registered listener events and the
 * guest shortcut views found under the workspace.
 */
package com.seltatra.hider.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherAppState;
import com.android.launcher3.ModelSync;
import com.seltatra.gaia.HostApps;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.service.GuestAppService;
import com.seltatra.hider.helper.GuestPkgNames;
import com.seltatra.hider.launcher.LoaderHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GuestAppManagerTest {

    private static final String A = "com.example.alpha";
    private static final String B = "com.example.beta";

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Unlike a plain poll, this fails the test after 20 seconds. The deadline is checked before
     * each flush, so the condition is always tested at least once.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ModelSync.flush();
            Thread.sleep(20);
        }
        ModelSync.flush();
    }

    /** Guest package -> its shortcut, for every guest shortcut view under the launcher's workspace. */
    private static Map<String, ShortcutInfo> guestShortcuts(View view, Map<String, ShortcutInfo> out) {
        if (view instanceof BubbleTextView) {
            ShortcutInfo si = (ShortcutInfo) view.getTag();
            // Shortcuts whose target is not a guest component package are skipped. Keys are
            // converted back to guest package names, so callers compare against A and B directly.
            // For two shortcuts of one package, the later one in traversal order wins.
            if (GuestPkgNames.isGuestComponentPkg(si.getPackageNameInComponent())) {
                out.put(GuestPkgNames.toGuestPkg(si.getPackageNameInComponent()), si);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                guestShortcuts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Builds a new Launcher on every call. The wait confirms the manager has moved to this newest
     * instance, which the restart check relies on.
     */
    private static Launcher startLauncher(GuestAppManager manager) throws InterruptedException {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        await(() -> manager.getLauncher() == launcher);
        return launcher;
    }

    @Test
    public void installUninstallAndRestartKeepExactlyTheInstalledShortcuts() throws Exception {
        // Both host apps exist before installing. "com.example.missing" has none, so its install
        // is expected to fail.
        HostApps.install(A, "Alpha");
        HostApps.install(B, "Beta");
        GuestAppManager manager = LoaderHolder.getInstance().getAppManager(ctx);
        Launcher launcher = startLauncher(manager);
        List<InstallResultEvent> results = new CopyOnWriteArrayList<>();
        manager.registerResultListener(results::add);
        List<Float> progress = new CopyOnWriteArrayList<>();
        manager.registerProgressListener(e -> progress.add(e.getProgress()));
        Map<String, Boolean> done = new ConcurrentHashMap<>();

        manager.installGuestAppWithCallback(A, done::put);
        manager.installGuestAppWithCallback(B, done::put);
        manager.installGuestAppWithCallback("com.example.missing", done::put);
        // Three callbacks are expected, one per install call, failures included.
        await(() -> done.size() == 3);

        assertEquals(Map.of(A, true, B, true, "com.example.missing", false), done);
        assertFalse("progress polled while installing", progress.isEmpty());
        // Every polled progress value must lie in (0, 100].
        for (float p : progress) assertTrue(p > 0 && p <= 100);
        Map<String, Integer> byPkg = new TreeMap<>();
        // If a package reported several result events, the TreeMap keeps only its last one.
        for (InstallResultEvent e : results) byPkg.put(e.getPackageName(), e.getResult());
        assertEquals(Map.of(A, InstallResultEvent.RESULT_SUCCESS, B, InstallResultEvent.RESULT_SUCCESS,
                "com.example.missing", InstallResultEvent.RESULT_FAILURE), byPkg);
        Map<String, ShortcutInfo> shown = guestShortcuts(launcher.getWorkspace(), new TreeMap<>());
        // Only the two successful installs get shortcuts, and the TreeMap keys arrive sorted, A
        // before B.
        assertEquals(List.of(A, B), List.copyOf(shown.keySet()));
        assertEquals("Alpha", shown.get(A).title.toString());
        // Status 0 means the installing flags carried by promise shortcuts (2|8) are gone once the
        // install completes.
        for (ShortcutInfo si : shown.values()) assertEquals(0, si.status);
        assertTrue(ImportedRecord.getInstance().isImported(ctx, A));
        assertTrue(ImportedRecord.getInstance().isImported(ctx, B));

        List<UninstallResultEvent> removed = new CopyOnWriteArrayList<>();
        manager.registerUninstallListener(removed::add);
        done.clear();
        // Uninstalling an unknown package still answers the callback with false and still fires an
        // uninstall event, hence two events below.
        manager.uninstallApp(A, done::put);
        manager.uninstallApp("com.example.unknown", done::put);
        await(() -> done.size() == 2);
        assertEquals(Map.of(A, true, "com.example.unknown", false), done);
        assertEquals(2, removed.size());
        // Each event's success flag must equal whether it is for A.
        for (UninstallResultEvent e : removed) assertEquals(A.equals(e.getPackageName()), e.isSuccess());
        assertEquals(Collections.singleton(B), guestShortcuts(launcher.getWorkspace(), new TreeMap<>()).keySet());

        // A new launcher must also show only B, so the removal must hold in what a fresh launcher
        // loads, not just in the old view tree.
        Launcher next = startLauncher(manager);
        assertEquals(Collections.singleton(B), guestShortcuts(next.getWorkspace(), new TreeMap<>()).keySet());
    }

    @Test
    public void computeProgressClosesAQuarterOfTheGapUpToTheStageMax() throws Exception {
        // computeProgress is private, so it is reached through reflection.
        GuestAppManager manager = new GuestAppManager(ctx, LauncherAppState.getInstance(ctx).getModel());
        Method m = GuestAppManager.class.getDeclaredMethod("computeProgress", GInstallProgress.class, double.class);
        m.setAccessible(true);
        // Worked cases with current 0.4 and stage max 0.6: 0.4 + (0.6 - 0.4) / 4 = 0.45. With
        // current 0.7 above the max, the result is capped at 0.6. When the first value is 0.5, the
        // quarter step of 0.45 is raised to 0.5. With a zero max the result is 0.3.
        assertEquals(0.45, (double) m.invoke(manager, new GInstallProgress(0.3, 0.6, false), 0.4), 1e-6);
        assertEquals(0.6, (double) m.invoke(manager, new GInstallProgress(0.3, 0.6, false), 0.7), 1e-6);
        assertEquals(0.5, (double) m.invoke(manager, new GInstallProgress(0.5, 0.6, false), 0.4), 1e-6);
        assertEquals(0.3, (double) m.invoke(manager, new GInstallProgress(0.3, 0, false), 0.4), 1e-6);
    }

    /**
     * Builds a proceed event with the given action and result code. The package's label is "App"
     * and the message is "broken".
     */
    private static AppProceedInfo info(int action, String pkg, int code) {
        return new AppProceedInfo(action, new ApkInfo(pkg, "App"), code, "broken");
    }

    private static GuestAppInfo app(String pkg) {
        return new GuestAppInfo(new ApkInfo(pkg, "App"), 10000);
    }

    private static boolean installed(GuestAppManager m, String pkg) {
        for (GuestAppInfo a : m.getInstalledApps()) if (a.packageName.equals(pkg)) return true;
        return false;
    }

    @Test
    public void startAndFinishProceedFollowTheAction() {
        String add = "com.t.add", upd = "com.t.upd", rem = "com.t.rem", kept = "com.t.kept";
        HostApps.install(kept, "Kept");
        // kept is also installed in the guest service, so a failed removal can be checked against
        // the service still holding it.
        GuestAppService.get().installPackage(kept, 0);
        GuestAppManager m = new GuestAppManager(ctx, LauncherAppState.getInstance(ctx).getModel());
        // upd, rem and kept start as installed in the manager; add does not.
        m.onInitApps(List.of(app(upd), app(rem), app(kept)), List.of(), null);

        m.onStartProceed(info(1, add, 0));
        m.onStartProceed(info(2, upd, 0));
        m.onStartProceed(info(3, rem, 0));
        // Starting proceeds marks add and upd as pending and takes upd and rem out of the
        // installed list. rem is not marked pending.
        assertTrue(m.isApkPending(add));
        assertTrue(m.isApkPending(upd));
        assertFalse(m.isApkPending(rem));
        assertFalse(installed(m, upd));
        assertFalse(installed(m, rem));
        // A loaded-package event for a package still in proceed is ignored.
        m.onLoadedPkgAdded(app(rem));
        assertFalse("still proceeding", installed(m, rem));

        // Finishing with NOT_FOUND clears pending for add and upd. add stays out of the installed
        // list yet is still recorded as imported, while rem, finished with code 0, is not.
        m.onFinishProceed(info(1, add, AppProceedInfo.Code.NOT_FOUND));
        m.onFinishProceed(info(2, upd, AppProceedInfo.Code.NOT_FOUND));
        m.onFinishProceed(info(3, rem, 0));
        assertFalse(m.isApkPending(add));
        assertFalse(m.isApkPending(upd));
        assertFalse(installed(m, add));
        assertTrue(ImportedRecord.getInstance().isImported(ctx, add));
        assertFalse(ImportedRecord.getInstance().isImported(ctx, rem));
        // Once rem's proceed has finished, the same loaded event does add it.
        m.onLoadedPkgAdded(app(rem));
        assertTrue("no longer proceeding", installed(m, rem));

        // a failed removal: the service still has the app
        m.onStartProceed(info(3, kept, 0));
        m.onFinishProceed(info(3, kept, AppProceedInfo.Code.NOT_FOUND));
        // The result is captured before the service cleanup and asserted after it, so kept is
        // removed from the service even when the assertion fails.
        boolean stillInstalled = installed(m, kept);
        GuestAppService.get().uninstallPackage(kept);
        assertTrue(stillInstalled);
    }
}
