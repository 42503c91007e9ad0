/*
 * Calls a content provider's call method by authority and returns its result. Any runtime failure
 * is logged as a warning and returned as null.
 */
package lib.common.core.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public final class ProviderCaller {

    private static final String TAG = "ProviderCaller";

    private ProviderCaller() {
    }

    /**
     * Returns null when no provider answers under the authority.
     */
    public static Bundle call(Context context, String authority, String method, String arg, Bundle extras) {
        try {
            return context.getContentResolver().call(Uri.parse("content://" + authority), method, arg, extras);
        } catch (RuntimeException e) {
            Log.w(TAG, "call " + authority + " " + method + " failed", e);
            return null;
        }
    }
}
