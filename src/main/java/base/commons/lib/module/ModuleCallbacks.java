/*
 * Holds the current activity weakly, so modules can reach it without keeping it alive, and logs
 * the permission results passed to it.
 */
package base.commons.lib.module;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Keeps the activity the modules run in and receives its permission results.
 */
public class ModuleCallbacks {

    private static final String TAG = "ModuleCallbacks";
    /**
     * Starts as an empty reference, so getActivity returns null before init.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public void init(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        // Returns null once the activity has been garbage collected, so callers must check the
        // result.
        return activity.get();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "permissions " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
