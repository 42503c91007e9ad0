/*
 * Shows a long toast with the title and the message on two lines.
 */
package com.seltatra.hider.launcher;

import android.content.Context;
import android.widget.Toast;

import base.common.core.util.Toasts;

public class TipsNotifier {

    public static void showTips(Context context, String title, String msg) {
        Toasts.show(context, title + "\n" + msg, Toast.LENGTH_LONG);
    }
}
