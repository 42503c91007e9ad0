/*
 * Reads and writes one key of a PrefsFile, and serves a CachedValue as both its getter and its
 * setter.
 */
package base.common.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One typed key of a preferences file; supports Boolean, Integer, Long and String values.
 */
public class PrefEntry<V, A extends Context> implements CachedValue.Getter<V, A>, CachedValue.Setter<V, A> {

    private final PrefsFile prefs;
    private final String key;
    private final V defValue;
    private final Class<V> type;

    private PrefEntry(PrefsFile prefs, String key, V defValue, Class<V> type) {
        this.prefs = prefs;
        this.key = key;
        this.defValue = defValue;
        this.type = type;
    }

    public static <V, A extends Context> PrefEntry<V, A> of(PrefsFile prefs, String key, V defValue, Class<V> type) {
        return new PrefEntry<>(prefs, key, defValue, type);
    }

    @Override
    public V get(A context) {
        SharedPreferences sp = prefs.get(context);
        // An absent key returns the default without reading the whole map.
        if (!sp.contains(key)) return defValue;
        // Reads the raw stored object and casts it to the declared type; a value stored as another
        // type makes the cast throw ClassCastException.
        return type.cast(sp.getAll().get(key));
    }

    @Override
    public void set(A context, V value) {
        SharedPreferences.Editor editor = prefs.get(context).edit();
        // Chooses the typed put by the runtime type of value. Any other type is saved as its
        // toString text, and null goes through putString, which SharedPreferences treats as
        // removing the key.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, value == null ? null : value.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the new value.
        editor.apply();
    }
}
