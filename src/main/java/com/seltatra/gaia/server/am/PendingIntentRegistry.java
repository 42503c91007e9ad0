/*
 * Indexes guest pending-intent records twice: byKey by the identity string createRecord builds,
 * and byTarget by the host pending intent's Binder once addPendingIntent links one. Lookups by
 * uuid scan byKey. Every entry point is synchronized on the registry, which also covers the
 * private remove.
 */
package com.seltatra.gaia.server.am;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.ArrayMap;

/**
 * The guests' pending intents. A request equal to a kept one (type, user, package, token, request code and the
 * last intent's filter) gets the kept one, as the PendingIntent flags say.
 */
class PendingIntentRegistry {
    private final ArrayMap<String, PendingIntentRecord> byKey = new ArrayMap<>();
    private final ArrayMap<IBinder, PendingIntentRecord> byTarget = new ArrayMap<>();

    synchronized PendingIntentRecord createRecord(int type, int vuserId, String callingPkg, String token,
                                                  int requestCode, Intent[] intents, String[] resolvedTypes,
                                                  int flags) {
        // Only the last intent counts, and cloneFilter drops its extras, so requests that differ
        // only in extras or in earlier intents share a record. Example: type 1, user 0, package
        // com.example.app, token null and request 5 give 1|0|com.example.app|null|5| followed by
        // the filter's URI.
        Intent last = intents == null || intents.length == 0 ? null : intents[intents.length - 1];
        String key = type + "|" + vuserId + "|" + callingPkg + "|" + token + "|" + requestCode + "|"
                + (last == null ? null : last.cloneFilter().toUri(0));
        PendingIntentRecord r = byKey.get(key);
        // FLAG_CANCEL_CURRENT drops the kept record and its target link; if FLAG_NO_CREATE is also
        // set, the result is null.
        if (r != null && (flags & PendingIntent.FLAG_CANCEL_CURRENT) != 0) {
            remove(r);
            r = null;
        }
        if (r != null) {
            // FLAG_UPDATE_CURRENT swaps in the new intents but keeps the record itself, with its
            // uuid, target and send info.
            if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) r.intents = intents;
            return r;
        }
        if ((flags & PendingIntent.FLAG_NO_CREATE) != 0) return null;
        r = new PendingIntentRecord(key, callingPkg, intents);
        byKey.put(key, r);
        return r;
    }

    synchronized void addPendingIntent(String uuid, String callingPkg, IBinder binder, PendingIntent pendingIntent) {
        PendingIntentRecord r = findRecord(uuid);
        if (r == null || binder == null) return;
        // Relinking removes the old Binder's entry, so each record has at most one target.
        if (r.target != null) byTarget.remove(r.target);
        r.target = binder;
        byTarget.put(binder, r);
    }

    synchronized PendingIntentRecord getRecord(IBinder token) {
        return token == null ? null : byTarget.get(token);
    }

    synchronized PendingIntentRecord findRecord(String uuid) {
        for (PendingIntentRecord r : byKey.values()) if (r.uuid.equals(uuid)) return r;
        return null;
    }

    synchronized void removeRecord(IBinder token) {
        PendingIntentRecord r = getRecord(token);
        if (r != null) remove(r);
    }

    private void remove(PendingIntentRecord r) {
        byKey.remove(r.key);
        if (r.target != null) byTarget.remove(r.target);
    }

    synchronized void addPendingIntentSend(IBinder key, Intent fillIntent, String resolvedType, IBinder resultTo,
                                           String resultWho, int resultCode, int flagsMask, int flagsValues,
                                           Bundle options) {
        PendingIntentRecord r = getRecord(key);
        if (r != null) {
            // Each send replaces the previous send info; a send for an unknown Binder is ignored.
            r.sendInfo = new PendingIntentRecord.PendingIntentSendInfo(fillIntent, resolvedType, flagsMask,
                    flagsValues);
        }
    }

    synchronized PendingIntentRecord.PendingIntentSendInfo getSendInfo(IBinder key) {
        PendingIntentRecord r = getRecord(key);
        return r == null ? null : r.sendInfo;
    }

    synchronized PendingIntentRecord.PendingIntentSendInfo findSendInfo(String uuid) {
        PendingIntentRecord r = findRecord(uuid);
        return r == null ? null : r.sendInfo;
    }
}
