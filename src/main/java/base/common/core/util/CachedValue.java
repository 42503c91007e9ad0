/*
 * Caches one value in front of a getter/setter pair. The first get reads through the getter, later
 * gets answer from memory, and set writes through the setter before updating the cache.
 */
package base.common.core.util;

/**
 * Reads through the getter once, then answers from memory; writes go through the setter.
 */
public class CachedValue<V, A> {

    public interface Getter<V, A> {
        V get(A arg);
    }

    public interface Setter<V, A> {
        void set(A arg, V value);
    }

    private final Getter<V, A> getter;
    private final Setter<V, A> setter;
    private boolean cached;
    private V value;

    public CachedValue(Getter<V, A> getter, Setter<V, A> setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public synchronized V get(A arg) {
        // Only the argument of the first call reaches the getter; later arguments are ignored, and
        // a null result is cached like any other value.
        if (!cached) {
            value = getter.get(arg);
            cached = true;
        }
        return value;
    }

    public synchronized void set(A arg, V value) {
        // Writes through first, so if the setter throws, the cache keeps its old value.
        setter.set(arg, value);
        this.value = value;
        cached = true;
    }
}
