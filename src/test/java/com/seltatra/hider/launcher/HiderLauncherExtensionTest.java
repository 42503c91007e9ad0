/*
 * Tests the hider features on top of the launcher: opening a guest from a start extra, badges
 * pushed by the guest activity manager, and the lock screen setup and unlock cycle on resume. It
 * also covers locking on back, the settings option, the negative screen and relaying a permission
 * request. Every test starts locked, so tests that need the workspace call unlocked first. Started
 * activities are read from Robolectric's queue rather than actually run, and model work is driven
 * by polling with ModelSync flushes.
 */
package com.seltatra.hider.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.ModelSync;
import com.android.launcher3.R;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.views.OptionsPopupView;
import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.HostApps;
import com.seltatra.gaia.client.stub.PermissionActivity;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.service.GuestAppService;
import com.seltatra.hider.helper.GuestPkgNames;
import com.seltatra.hider.support.LockManager;
import com.seltatra.hider.support.LockScreenActivity;
import com.seltatra.hider.support.LockScreenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HiderLauncherExtensionTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Lock state lives in the LockManager instance, so relocking here keeps one test's unlock
        // from carrying into the next.
        LockManager.getInstance().lock();
    }

    private void installGuest(String pkg) {
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        // The activity reuses the application info that HostApps registered, then gets a
        // MAIN/LAUNCHER filter so the package has a launchable entry before the guest service
        // installs it.
        main.applicationInfo = HostApps.install(pkg, pkg).applicationInfo;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addOrUpdateActivity(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, main.name), filter);
        assertTrue(GuestAppService.get().installPackage(pkg, 0).isSuccess());
    }

    /**
     * Times out after 10 seconds with fail. Unlike the other wait helpers, it does not flush again
     * after the condition holds.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ModelSync.flush();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Each call takes one intent off the shadow application's started queue, or null when nothing
     * was started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void unlocked() {
        // Sets the password before unlocking so the lock manager has a password to check "1"
        // against.
        LockScreenHelper.setPassword("1");
        LockManager.getInstance().unlock("1");
    }

    private static BubbleTextView viewOf(Launcher launcher, String guestPkg) {
        // Searches only the first desktop screen in screen order and returns null when the guest
        // shortcut is not there.
        ViewGroup screen = launcher.getCellLayout(ItemInfo.CONTAINER_DESKTOP, launcher.getWorkspace().getScreenOrder().get(0));
        for (int i = 0; i < screen.getChildCount(); i++) {
            ShortcutInfo si = (ShortcutInfo) screen.getChildAt(i).getTag();
            // Guest shortcuts target the guest component package, so the host package is converted
            // before comparing.
            if (GuestPkgNames.toComponentPkg(guestPkg).equals(si.getTargetComponent().getPackageName())) {
                return (BubbleTextView) screen.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Relies on the lock screen content holding a group whose child 0 is the password field and
     * child 1 the confirm button.
     */
    private static void enter(Activity screen, String password) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(password);
        root.getChildAt(1).performClick();
    }

    @Test
    public void startIntentOpensInstalledGuestOnly() {
        unlocked();
        installGuest("com.example.mail");
        Intent intent = new Intent(app, Launcher.class).putExtra("KEY_EXTRA_GUEST_PKG", "com.example.mail");
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, intent).setup();
        Launcher launcher = controller.get();
        Intent[] shell = new Intent[1];
        // A one-element array lets the lambda keep the intent it dequeued, since lambdas cannot
        // assign local variables.
        await(() -> (shell[0] = nextStarted()) != null);
        // The guest is not started directly. A shell activity is started instead, carrying the
        // guest's own launch intent as an extra.
        assertEquals(GuestConstants.SHELL_ACTIVITY_CLASS, shell[0].getComponent().getClassName());
        Intent guest = shell[0].getParcelableExtra(GuestConstants.EXTRA_GUEST_INTENT);
        assertEquals("com.example.mail", guest.getComponent().getPackageName());
        assertNotNull(viewOf(launcher, "com.example.mail"));

        // Delivering a new intent naming a package that is not installed must start nothing.
        controller.newIntent(new Intent().putExtra("KEY_EXTRA_GUEST_PKG", "com.example.unknown"));
        ModelSync.flush();
        assertNull(nextStarted());
    }

    @Test
    public void badgesFollowTheEngine() throws Exception {
        unlocked();
        installGuest("com.example.chat");
        installGuest("com.example.notes");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        await(() -> viewOf(launcher, "com.example.chat") != null && viewOf(launcher, "com.example.notes") != null);

        // Each update replaces the count (3, then 5) rather than adding to it. The other guest's
        // badge stays 0.
        GuestActivityManager.getInstance().updateBadge(new BadgerInfo("com.example.chat", 3));
        await(() -> viewOf(launcher, "com.example.chat").getBadgeCount() == 3);
        GuestActivityManager.getInstance().updateBadge(new BadgerInfo("com.example.chat", 5));
        await(() -> viewOf(launcher, "com.example.chat").getBadgeCount() == 5);
        assertEquals(0, viewOf(launcher, "com.example.notes").getBadgeCount());
    }

    @Test
    public void lockFlowOnResume() {
        // With no password set, the first start goes straight to the setup lock screen.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Intent setup = nextStarted();
        assertEquals(LockScreenActivity.class.getName(), setup.getComponent().getClassName());
        LockScreenActivity setupScreen = Robolectric.buildActivity(LockScreenActivity.class, setup).setup().get();
        // In setup mode, confirming stores the entered password and closes the screen.
        enter(setupScreen, "2468");
        assertTrue(setupScreen.isFinishing());
        assertTrue(LockScreenHelper.isPasswordSet());

        // Resuming while locked starts the lock screen again.
        controller.pause().resume();
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, nextStarted()).setup().get();
        // A wrong password keeps the screen open and the manager locked; the right one closes it.
        enter(lock, "1357");
        assertFalse(lock.isFinishing());
        assertFalse(LockManager.getInstance().isUnlocked(lock));
        enter(lock, "2468");
        assertTrue(lock.isFinishing());

        // Once unlocked, resuming starts no lock screen.
        controller.pause().resume();
        assertNull(nextStarted());
    }

    @Test
    public void backLocks() {
        unlocked();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.onBackPressed();
        assertFalse(LockManager.getInstance().isUnlocked(launcher));
    }

    @Test
    public void settingsItemOpensSetup() {
        unlocked();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The settings entry is found by its label. Its action is attached as a long-click
        // listener, which must report that it handled the event.
        for (OptionsPopupView.OptionItem item : launcher.showOptionsPopup()) {
            if (item.labelRes != R.string.module_name_setting) continue;
            assertTrue(item.clickListener.onLongClick(launcher.getWorkspace()));
            LockScreenActivity setup = Robolectric.buildActivity(LockScreenActivity.class, nextStarted()).setup().get();
            // Confirming in the setup screen opened from settings replaces the password, so
            // unlocking with "97" now succeeds.
            enter(setup, "97");
            assertTrue(LockManager.getInstance().unlock("97"));
            return;
        }
        fail("no settings item");
    }

    @Test
    public void negativeScreenIsAttached() {
        unlocked();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // The negative screen must hold exactly one child view.
        assertEquals(1, ((ViewGroup) launcher.getNegativeScreen()).getChildCount());
    }

    @Test
    public void deniedPermissionReachesCallback() {
        unlocked();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        String[][] denied = new String[1][];
        // The callback receives the denied permissions once the request completes.
        HiderLauncherExtension.getResultHandler().requestPermission(launcher, d -> denied[0] = d);
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        PermissionActivity perms = Robolectric.buildActivity(PermissionActivity.class, request.intent).create().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(perms).getLastRequestedPermission();
        perms.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The callback has not run yet; it fires only when the result reaches the launcher.
        assertNull(denied[0]);
        shadowOf(launcher).receiveResult(request.intent, shadowOf(perms).getResultCode(), shadowOf(perms).getResultIntent());
        // After the permission activity's result is handed back, the callback gets the full
        // GuestConstants.PERMISSIONS array as denied.
        assertArrayEquals(GuestConstants.PERMISSIONS, denied[0]);
    }
}
