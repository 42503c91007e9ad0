/*
 * Shows a toast from any thread by posting its creation to the main looper.
 */
package base.common.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class Toasts {

    private Toasts() {
    }

    public static void show(Context context, String text, int duration) {
        // Because the toast is built and shown on the main thread, the calling thread needs no
        // looper of its own.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
    }
}
