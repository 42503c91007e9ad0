/*
 * Builds the value from the factory on the first get and returns that same value to every later
 * caller, on any thread.
 */
package com.seltatra.gaia.naked.core;

import java.util.function.Supplier;

public class InitOnce<T> {

    private final Supplier<T> factory;
    private volatile T value;

    public InitOnce(Supplier<T> factory) {
        this.factory = factory;
    }

    public T get() {
        // A factory that returns null leaves value null, so the factory runs again on the next
        // get.
        if (value == null) {
            synchronized (this) {
                if (value == null) value = factory.get();
            }
        }
        return value;
    }
}
