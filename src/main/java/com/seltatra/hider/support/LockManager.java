/*
 * Keeps one process-wide lock state in two volatile fields: whether the user has unlocked, and
 * when the app last paused, with 0 meaning no pending pause. unlock checks the password through
 * LockScreenHelper and onPause stamps the time. trySilentPass later uses both to decide whether to
 * pass, or to relock and show LockScreenHelper's lock screen.
 */
package com.seltatra.hider.support;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import base.commons.lib.util.LogTag;

/**
 * The app lock: locked at start, unlocked by the right password, locked again by lock() or by
 * coming back after a pause longer than RELOCK_DELAY_MS.
 */
public class LockManager {

    private static final String TAG = LogTag.of(LockManager.class);
    static final long RELOCK_DELAY_MS = 60_000;
    private static final LockManager INSTANCE = new LockManager();

    private volatile boolean unlocked;
    private volatile long pausedAt;

    public static LockManager getInstance() {
        return INSTANCE;
    }

    public boolean isUnlocked(Activity activity) {
        return unlocked;
    }

    public void showLock(Activity activity, boolean cancelable) {
        Log.d(TAG, "showLock " + activity);
        LockScreenHelper.startLock(activity, cancelable);
    }

    public boolean unlock(String password) {
        if (!LockScreenHelper.checkPassword(password)) return false;
        pausedAt = 0;
        unlocked = true;
        return true;
    }

    /**
     * Passes while unlocked and not paused for too long; otherwise locks and shows the lock screen.
     */
    public boolean trySilentPass(Activity activity) {
        // For example, paused at 100000 ms and resumed at 150000 ms, the 50000 ms gap is under
        // 60000 and the check passes; resumed at 170000 ms it fails. The pause stamp is cleared on
        // a pass, so the next check starts fresh.
        if (unlocked && (pausedAt == 0 || SystemClock.elapsedRealtime() - pausedAt < RELOCK_DELAY_MS)) {
            pausedAt = 0;
            return true;
        }
        lock();
        showLock(activity, false);
        return false;
    }

    public void onPause(Activity activity) {
        pausedAt = SystemClock.elapsedRealtime();
    }

    public void lock() {
        unlocked = false;
        pausedAt = 0;
    }
}
