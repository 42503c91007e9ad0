/*
 * Names one private SharedPreferences file and opens it from whatever Context the caller passes.
 */
package base.common.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsFile {

    private final String prefName;

    public PrefsFile(String prefName) {
        this.prefName = prefName;
    }

    public SharedPreferences get(Context context) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
