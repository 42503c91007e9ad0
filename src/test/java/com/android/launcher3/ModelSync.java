/*
 * Test helper that alternately drains the launcher model's worker looper and Robolectric's main
 * looper, because work on either one may post more work to the other. It repeats until a pass
 * finds both queues idle.
 */
package com.android.launcher3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the launcher model thread and the main looper until neither has work left.
 */
public final class ModelSync {

    private ModelSync() {
    }

    public static void flush() {
        Looper worker = LauncherModel.sWorkerThread.getLooper();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            CountDownLatch done = new CountDownLatch(1);
            // A marker posted at the back of the worker queue; when it counts down, every earlier
            // worker message has run. After 10 seconds the wait fails with an AssertionError.
            new Handler(worker).post(done::countDown);
            try {
                if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("model thread stuck");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            busy = !main.isIdle();
            main.idle();
            // Checked after idling main, because main-thread work may have posted new worker
            // messages.
            busy |= !worker.getQueue().isIdle();
        }
    }
}
