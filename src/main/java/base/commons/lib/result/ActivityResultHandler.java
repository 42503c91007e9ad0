/*
 * Base type for objects that receive an activity's permission results and activity results
 * forwarded to them.
 */
package base.commons.lib.result;

import android.content.Intent;

public abstract class ActivityResultHandler {

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
