/*
 * Tests the shortcut update helpers against a fresh launcher holding two shortcuts for package A
 * and one for package B. The shortcuts are placed through SpaceFinderTest's helpers. Each helper
 * queues model work, and ModelSync.flush runs it before anything is checked. Assertions read both
 * the ShortcutInfo fields and the bound view's alpha or text.
 */
package com.seltatra.hider.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.ModelSync;
import com.android.launcher3.ShortcutInfo;
import com.android.launcher3.util.ItemInfoMatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutUpdaterTest {

    private static final String A = "com.example.a";
    private static final String B = "com.example.b";

    private Launcher launcher;
    private LauncherModel model;
    private ShortcutInfo a1, a2, b;

    @Before
    public void setUp() {
        launcher = SpaceFinderTest.freshLauncher();
        model = launcher.getModel();
        a1 = SpaceFinderTest.place(launcher, A);
        a2 = SpaceFinderTest.place(launcher, A);
        b = SpaceFinderTest.place(launcher, B);
    }

    private View viewOf(ShortcutInfo si) {
        ViewGroup layout = launcher.getCellLayout(si.container, si.screenId);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Views are matched by tag identity, so this returns null once the shortcut's view has
            // been removed.
            if (layout.getChildAt(i).getTag() == si) return layout.getChildAt(i);
        }
        return null;
    }

    private void assertShown(ShortcutInfo si, int status, float alpha) {
        assertEquals(status, si.status);
        assertEquals(alpha, viewOf(si).getAlpha(), 0.01f);
    }

    @Test
    public void progressThenResetShowsOnThePackageShortcutsOnly() {
        // Progress 40 must mark both A shortcuts with status 2|8 and dim them to 0.6 alpha, while
        // B keeps status 0 and full alpha.
        ShortcutUpdater.progressShortcutsAsync(model, A, 40);
        ModelSync.flush();
        for (ShortcutInfo si : new ShortcutInfo[]{a1, a2}) {
            assertShown(si, 2 | 8, 0.6f);
            assertEquals(40, si.getInstallProgress());
        }
        assertShown(b, 0, 1f);

        // Reset returns both A shortcuts to status 0 and full alpha.
        ShortcutUpdater.resetShortcutStatusForPackage(model, A);
        ModelSync.flush();
        assertShown(a1, 0, 1f);
        assertShown(a2, 0, 1f);
    }

    @Test
    public void removingAPackageRemovesBothViews() {
        ShortcutUpdater.removeShortcutsForPackage(model, A);
        ModelSync.flush();
        assertNull(viewOf(a1));
        assertNull(viewOf(a2));
        // After removal, the lookup finds nothing for A, while B's lookup returns the very same
        // instance that was placed.
        assertNull(ShortcutUpdater.findShortcutForPackage(A));
        assertSame(b, ShortcutUpdater.findShortcutForPackage(B));
    }

    @Test
    public void clearStatusAndCallbackRunOnlyForMatches() {
        int[] runs = {0};
        // The callback runs only when some shortcut matched. The package with no shortcuts adds
        // nothing, so the count is 1.
        ShortcutUpdater.updateShortcutsForPackageWithCallback(model, A, new ProgressShortcutFilter(70), () -> runs[0]++);
        ShortcutUpdater.updateShortcutsForPackageWithCallback(model, "com.example.none", ClearStatusFilter.INSTANCE,
                () -> runs[0]++);
        ModelSync.flush();
        assertEquals(1, runs[0]);

        // The matcher-based variant behaves the same, and clearing after progress 70 restores
        // status 0 and full alpha.
        ShortcutUpdater.updateShortcutsWithCallback(model, ItemInfoMatcher.ofPackage(A), ClearStatusFilter.INSTANCE,
                () -> runs[0]++);
        ModelSync.flush();
        assertEquals(2, runs[0]);
        assertShown(a1, 0, 1f);
    }

    @Test
    public void findSkipsItemsWithoutTargetAndPackageUpdateRebinds() {
        // A null intent leaves a1 without a target component, so the async find must skip it and
        // return only a2.
        a1.intent = null;
        List<ShortcutInfo> found = new ArrayList<>();
        ShortcutUpdater.findShortcutsForPackageAsync(model, A, (task, shortcuts) -> found.addAll(shortcuts));
        b.title = "renamed";
        // The title is changed on the model item. updatePackages must rebind B's view so its text
        // shows the new title after the flush.
        ShortcutUpdater.updatePackages(model, B);
        ModelSync.flush();
        assertEquals(List.of(a2), found);
        assertEquals("renamed", ((TextView) viewOf(b)).getText().toString());
    }
}
