/*
 * Robolectric tests for the LockManager singleton and LockScreenActivity. setUp locks the shared
 * instance first, because an unlock in one test would otherwise carry into the next. One test
 * checks that the password matches case-sensitively, and that after a pause the unlock holds only
 * for less than RELOCK_DELAY_MS; past that, the lock screen is started. The other test drives the
 * lock screen through its field and button to check the setup rules and the back-press rules.
 */
package com.seltatra.hider.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    private final LockManager lock = LockManager.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        lock.lock();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Opens the lock screen with the intent from createIntent for the given mode and cancelable
     * flag.
     */
    private static LockScreenActivity screen(int mode, boolean cancelable) {
        Intent intent = LockScreenActivity.createIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), mode, cancelable);
        return Robolectric.buildActivity(LockScreenActivity.class, intent).setup().get();
    }

    /**
     * Relies on the first view of the layout being the password field and the second being the
     * button that submits it.
     */
    private static void enter(LockScreenActivity screen, String password) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(password);
        root.getChildAt(1).performClick();
    }

    @Test
    public void longPauseRelocksShortOnePasses() {
        LockScreenHelper.setPassword("secret");
        assertFalse(lock.unlock("secreT"));
        assertTrue(lock.unlock("secret"));

        lock.onPause(activity);
        // One millisecond under the delay still passes silently and starts no activity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LockManager.RELOCK_DELAY_MS - 1));
        assertTrue(lock.trySilentPass(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        lock.onPause(activity);
        // A pause of exactly RELOCK_DELAY_MS already counts as too long. The silent pass fails,
        // the lock is back, and the lock screen is started in MODE_LOCK.
        ShadowSystemClock.advanceBy(Duration.ofMillis(LockManager.RELOCK_DELAY_MS));
        assertFalse(lock.trySilentPass(activity));
        assertFalse(lock.isUnlocked(activity));
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockScreenActivity.MODE_LOCK, shown.getIntExtra(LockScreenActivity.EXTRA_MODE, -1));
    }

    @Test
    public void lockScreenInputRules() {
        LockScreenActivity setup = screen(LockScreenActivity.MODE_SETUP, false);
        // In setup mode an empty password neither closes the screen nor sets a password. Back
        // still closes the setup screen even though cancelable is false.
        enter(setup, "");
        assertFalse(setup.isFinishing());
        assertFalse(LockScreenHelper.isPasswordSet());
        setup.onBackPressed();
        assertTrue(setup.isFinishing());

        LockScreenHelper.setPassword("42");
        LockScreenActivity locked = screen(LockScreenActivity.MODE_LOCK, false);
        // In lock mode with cancelable false, back neither closes the screen nor unlocks.
        locked.onBackPressed();
        assertFalse(locked.isFinishing());
        assertFalse(lock.isUnlocked(locked));
    }
}
