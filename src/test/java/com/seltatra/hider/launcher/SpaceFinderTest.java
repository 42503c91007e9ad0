/*
 * Robolectric tests for SpaceFinder and guest shortcut placement, each run on a freshly built
 * launcher. freshLauncher empties the shared static model before it builds the activity, so items
 * and screens left by an earlier test are never bound again. place then sends one shortcut through
 * GuestAppManager, which must find it a cell. The tests check that placement moves on to later
 * screens and adds a screen only when every screen is full, that an oversize span fails without
 * adding a screen, that each ScreenStrategy starts on its own screen, and that a hotseat container
 * is kept.
 */
package com.seltatra.hider.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.android.launcher3.AppInfo;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.ModelSync;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.Workspace;
import com.seltatra.hider.guest.GuestAppManager;
import com.seltatra.hider.modules.config.model.ScreenStrategy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpaceFinderTest {

    private Launcher launcher;
    private Workspace workspace;

    static Launcher freshLauncher() {
        // The clear runs under the same lock that Launcher.bindWorkspace takes on sBgDataModel,
        // and before the activity is built, so onCreate binds an empty model.
        synchronized (LauncherModel.sBgDataModel) {
            LauncherModel.sBgDataModel.itemsIdMap.clear();
            LauncherModel.sBgDataModel.workspaceScreens.clear();
        }
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ModelSync.flush();
        return launcher;
    }

    /**
     * Builds a shortcut whose component is package pkg with class pkg + ".Main" and passes it to
     * GuestAppManager for placement. The returned object is the one placed, so its screenId and
     * cellX show where it landed.
     */
    static ShortcutInfo place(Launcher launcher, String pkg) {
        AppInfo app = new AppInfo();
        app.title = pkg;
        app.intent = new Intent().setComponent(new ComponentName(pkg, pkg + ".Main"));
        ShortcutInfo si = new ShortcutInfo(app);
        GuestAppManager.createGuestShortcut(launcher, launcher.getModel(), si, -1);
        return si;
    }

    @Before
    public void setUp() {
        launcher = freshLauncher();
        workspace = launcher.getWorkspace();
    }

    /**
     * Places count shortcuts named com.example.p0 onward and returns the last one, or null when
     * count is 0. Each call starts again at p0, so names repeat across calls.
     */
    private ShortcutInfo fill(int count) {
        ShortcutInfo si = null;
        for (int i = 0; i < count; i++) si = place(launcher, "com.example.p" + i);
        return si;
    }

    @Test
    public void placesOnLaterScreenThenAddsOneWhenAllAreFull() {
        // The counts assume that 20 icons fill a screen. These 20 fill the first screen and the
        // 21st goes to the second. Of the next 20, the first 19 fill the second screen, so the
        // 20th starts a third screen at cellX 0.
        fill(20);
        // Committing the extra empty screen turns it into a real second screen, which is empty for
        // the next shortcut.
        workspace.addExtraEmptyScreen();
        workspace.commitExtraEmptyScreen();
        // order is read only once but is checked again after more screens appear, so the test
        // relies on getScreenOrder returning the live list.
        List<Long> order = workspace.getScreenOrder();

        ShortcutInfo onSecond = fill(1);
        assertEquals(2, order.size());
        assertEquals((long) order.get(1), onSecond.screenId);
        // -100 is ItemInfo.CONTAINER_DESKTOP. The first child of the second screen must carry the
        // placed shortcut as its tag, so placement also binds a view and does not only set fields.
        assertSame(onSecond, launcher.getCellLayout(-100, order.get(1)).getChildAt(0).getTag());

        ShortcutInfo onNew = fill(20);
        assertEquals(3, order.size());
        // The screen added for the overflow must get a real id, not the extra empty screen's id.
        assertFalse(order.contains(Workspace.EXTRA_EMPTY_SCREEN_ID));
        assertEquals((long) order.get(2), onNew.screenId);
        assertEquals(0, onNew.cellX);
        // Placement must also record the shortcut in the shared model.
        assertTrue(LauncherModel.sBgDataModel.itemsIdMap.containsValue(onNew));
    }

    @Test
    public void spanLargerThanGridFindsNothing() {
        // A 5x1 span cannot fit, so findSpace must report false and must not add a screen while
        // failing.
        assertFalse(new SpaceFinder(launcher).findSpace(new int[2], 5, 1));
        assertEquals(2, workspace.getScreenOrder().size());
    }

    @Test
    public void strategiesPickTheirStartingScreen() {
        SpaceFinder second = new SpaceFinder(launcher);
        second.setScreenStrategy(ScreenStrategy.SECOND, false);
        assertTrue(second.findSpace(new int[2], 1, 1));
        List<Long> order = workspace.getScreenOrder();
        assertEquals(2, order.size());
        // SECOND starts on the second screen, which still has room, so the search ends there
        // without adding a screen.
        assertEquals((long) order.get(1), second.getScreenId());

        workspace.addExtraEmptyScreen();
        workspace.commitExtraEmptyScreen();
        SpaceFinder last = new SpaceFinder(launcher);
        last.setScreenStrategy(ScreenStrategy.LAST_NOT_FIRST, true);
        assertTrue(last.findSpace(new int[2], 1, 1));
        assertEquals((long) order.get(2), last.getScreenId());

        SpaceFinder first = new SpaceFinder(launcher);
        first.setScreenStrategy(ScreenStrategy.FIRST, false);
        assertTrue(first.findSpace(new int[2], 1, 1));
        assertEquals((long) order.get(0), first.getScreenId());
    }

    @Test
    public void containerIsHonoured() {
        SpaceFinder finder = new SpaceFinder(launcher);
        finder.setContainer(ItemInfo.CONTAINER_HOTSEAT);
        assertTrue(finder.findSpace(new int[2], 1, 1));
        assertEquals(ItemInfo.CONTAINER_HOTSEAT, finder.getContainer());
        // getCellLayout returns the hotseat for any screen id, so the 0 here only fills the
        // argument.
        assertSame(launcher.getCellLayout(ItemInfo.CONTAINER_HOTSEAT, 0), finder.getCellLayout());
    }
}
