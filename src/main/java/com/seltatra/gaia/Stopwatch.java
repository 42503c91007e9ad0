/*
 * Times steps in milliseconds of elapsedRealtime. start resets the clock and the lap log, each lap
 * reports the time since the previous lap, and summary adds the total since start.
 */
package com.seltatra.gaia;

import android.os.SystemClock;

public class Stopwatch {

    private final String name;
    private final StringBuilder laps = new StringBuilder();
    private long start;
    private long last;

    public Stopwatch(String name) {
        this.name = name;
    }

    public void start() {
        // Must be called first; without it, start and last stay 0 and the first lap counts from
        // boot.
        start = last = SystemClock.elapsedRealtime();
        laps.setLength(0);
    }

    public String lap(String label) {
        long now = SystemClock.elapsedRealtime();
        // For example, start at 1000 and lap("load") at 1250 gives "<name> load: 250ms", and last
        // moves to 1250.
        String lap = name + " " + label + ": " + (now - last) + "ms";
        last = now;
        laps.append(lap).append('\n');
        return lap;
    }

    public String summary() {
        // Each lap line already ends in a newline, so the total follows on its own line.
        return laps + name + " total: " + (SystemClock.elapsedRealtime() - start) + "ms";
    }
}
