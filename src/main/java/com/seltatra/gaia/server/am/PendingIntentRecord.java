/*
 * Holds the guest intents behind one guest pending intent plus how it was last sent;
 * PendingIntentRegistry owns and indexes these records, and fillIn builds the intent actually
 * delivered.
 */
package com.seltatra.gaia.server.am;

import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

/** A guest's pending intent: the guest intents behind the host one, found by uuid or by the host one's Binder. */
public class PendingIntentRecord {
    final String key;
    final String packageName;
    /**
     * Random per record, so a record recreated after FLAG_CANCEL_CURRENT gets a new uuid, while
     * FLAG_UPDATE_CURRENT keeps the old one.
     */
    final String uuid = UUID.randomUUID().toString();
    Intent[] intents;
    IBinder target;
    PendingIntentSendInfo sendInfo;

    PendingIntentRecord(String key, String packageName, Intent[] intents) {
        this.key = key;
        this.packageName = packageName;
        this.intents = intents;
    }

    public String getPackageName() {
        return packageName;
    }

    public Intent[] getIntents() {
        return intents;
    }

    public String getUuid() {
        return uuid;
    }

    /** How a guest sent the pending intent: the fill-in merged into its intent when it is delivered. */
    public static class PendingIntentSendInfo {
        final Intent fillIntent;
        final String resolvedType;
        final int flagsMask;
        final int flagsValues;

        PendingIntentSendInfo(Intent fillIntent, String resolvedType, int flagsMask, int flagsValues) {
            this.fillIntent = fillIntent;
            this.resolvedType = resolvedType;
            this.flagsMask = flagsMask;
            // Masked here so that fillIn never sets a bit outside flagsMask.
            this.flagsValues = flagsValues & flagsMask;
        }

        public Intent fillIn(Intent guestIntent) {
            Intent intent = new Intent(guestIntent);
            // With flags 0, Intent.fillIn fills only the fields the copy lacks and never replaces
            // its component.
            if (fillIntent != null) intent.fillIn(fillIntent, 0);
            // Example: flags 0x04000000, mask 0x10000000 and values 0x10000000 give 0x14000000,
            // because masked bits take the sent values and all other bits are kept.
            intent.setFlags((intent.getFlags() & ~flagsMask) | flagsValues);
            if (resolvedType != null) intent.setDataAndType(intent.getData(), resolvedType);
            return intent;
        }
    }
}
