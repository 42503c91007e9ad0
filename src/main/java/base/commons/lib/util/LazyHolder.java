/*
 * Builds its value on the first get by applying the factory to that call's argument, using
 * double-checked locking on a volatile field.
 */
package base.commons.lib.util;

import java.util.function.Function;

public class LazyHolder<V, A> {

    private final Function<A, V> factory;
    private volatile V value;

    public LazyHolder(Function<A, V> factory) {
        this.factory = factory;
    }

    public V get(A arg) {
        // The unlocked check lets later calls skip the lock, and volatile makes a value set by
        // another thread fully visible. If the factory returns null, the next call runs it again.
        if (value == null) {
            synchronized (this) {
                if (value == null) value = factory.apply(arg);
            }
        }
        return value;
    }
}
