/*
 * Callback that ListenerList.dispatch calls once per event of type T.
 */
package base.common.core.event;

public interface Listener<T> {
    void onEvent(T event);
}
