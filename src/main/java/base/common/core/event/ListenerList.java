/*
 * Keeps listeners in two parallel lists, one for listeners and one for their priorities, sorted by
 * descending priority, and passes each dispatched event to all of them. register and unregister
 * change both lists together under the object lock, so their indexes always stay in step.
 */
package base.common.core.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners with a higher priority are told first; equal priorities keep their order.
 */
public class ListenerList<T> {

    private final List<Listener<T>> listeners = new ArrayList<>();
    private final List<Integer> priorities = new ArrayList<>();

    public synchronized void register(Listener<T> listener, int priority) {
        int i = 0;
        while (i < priorities.size() && priorities.get(i) >= priority) i++;
        listeners.add(i, listener);
        priorities.add(i, priority);
    }

    public synchronized void unregister(Listener<T> listener) {
        int i = listeners.indexOf(listener);
        if (i >= 0) {
            listeners.remove(i);
            priorities.remove(i);
        }
    }

    /**
     * Calls the listeners on a copy taken under the lock, so a listener may register or unregister
     * during the event; such a change applies from the next dispatch.
     */
    public void dispatch(T event) {
        List<Listener<T>> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Listener<T> listener : copy) listener.onEvent(event);
    }
}
