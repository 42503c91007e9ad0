/*
 * Wraps a host broadcast's PendingResult so a guest receiver can finish it from any thread without
 * finishing it twice.
 */
package com.seltatra.gaia.remote;

import android.content.BroadcastReceiver;

/** The pending result of a host broadcast handed to a guest receiver; finishing it finishes the host one, once. */
public class PendingResultData {
    private BroadcastReceiver.PendingResult result;
    private boolean finished;

    public PendingResultData(BroadcastReceiver.PendingResult result) {
        this.result = result;
    }

    public synchronized void finish() {
        if (finished) return;
        finished = true;
        // The result is dropped after finishing, so later calls, and a result that was null from
        // the start, do nothing.
        if (result != null) result.finish();
        result = null;
    }
}
