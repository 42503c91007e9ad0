/*
 * Reports whether the running Android release meets the minimum API level a feature needs:
 * JELLY_BEAN for notification priority and ActivityOptions, O for notification channels.
 */
package lib.common.core.utils;

import android.os.Build;

public final class ApiLevelChecker {

    private ApiLevelChecker() {
    }

    public static boolean supportsNotificationPriority() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean supportsNotificationChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean supportsActivityOptions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
