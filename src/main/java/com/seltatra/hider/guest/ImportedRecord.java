/*
 * Persists, per package, whether it has been imported, as a boolean preference in the
 * pref_imported_record file that defaults to false. One cached value fronts each package's
 * preference. A single lazily created instance is shared; GuestAppManager marks a package when an
 * action 1 operation finishes.
 */
package com.seltatra.hider.guest;

import android.content.Context;

import base.common.core.util.CachedValue;
import base.common.core.util.PrefEntry;
import base.common.core.util.PrefsFile;
import base.commons.lib.util.LogTag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImportedRecord {
    private static final String TAG = LogTag.of(ImportedRecord.class);

    private static final String PREF_NAME = "pref_imported_record";

    /**
     * Volatile for the double-checked locking in getInstance, so other threads see a fully built
     * instance.
     */
    private static volatile ImportedRecord instance;
    private Map<String, CachedValue<Boolean, Context>> flagCache;
    private PrefsFile prefs;

    private ImportedRecord() {
        this.prefs = new PrefsFile(PREF_NAME);
        flagCache = new ConcurrentHashMap<>();
    }

    private CachedValue<Boolean, Context> getFlag(Context context, String pkgName) {
        CachedValue<Boolean, Context> flag = flagCache.get(pkgName);
        if (flag == null) {
            PrefEntry<Boolean, Context> pref = PrefEntry
                    .of(prefs, pkgName,
                            false,
                            Boolean.class);

            flag = new CachedValue<>(pref, pref);

            // putIfAbsent followed by get means concurrent first calls all end up with the same
            // cached value, and the extra copies are discarded.
            flagCache.putIfAbsent(pkgName, flag);
            flag = flagCache.get(pkgName);
        }
        return flag;
    }

    public static ImportedRecord getInstance() {
        if (instance == null) {
            synchronized (ImportedRecord.class) {
                if (instance == null) {
                    instance = new ImportedRecord();
                }
            }
        }
        return instance;
    }

    public boolean isImported(Context context, String pkgName) {

        CachedValue<Boolean, Context> flag = getFlag(context, pkgName);

        return flag.get(context);
    }

    public void markImported(Context context, String pkgName) {
        CachedValue<Boolean, Context> flag = getFlag(context, pkgName);
        // Writes only while the flag is still false, so repeated marks cost just a read.
        if (!flag.get(context)) {
            flag.set(context, true);
        }
    }
}
