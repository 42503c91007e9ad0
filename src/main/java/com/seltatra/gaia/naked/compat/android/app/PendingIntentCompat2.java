/*
 * Reads a PendingIntent's hidden mTarget field through reflection.
 */
package com.seltatra.gaia.naked.compat.android.app;

import android.app.PendingIntent;
import android.os.IInterface;

import java.lang.reflect.Field;

public final class PendingIntentCompat2 {

    private PendingIntentCompat2() {
    }

    public static final class Util {
        /**
         * The Field is looked up once and reused by later calls.
         */
        private static Field target;

        private Util() {
        }

        /** The PendingIntent's IIntentSender (its mTarget), null when it cannot be read. */
        public static IInterface getMTarget(PendingIntent pendingIntent) {
            try {
                if (target == null) {
                    target = PendingIntent.class.getDeclaredField("mTarget");
                    target.setAccessible(true);
                }
                return (IInterface) target.get(pendingIntent);
            } catch (ReflectiveOperationException e) {
                // Any reflection failure, such as the field being absent on the running Android
                // version, returns null instead of throwing.
                return null;
            }
        }
    }
}
