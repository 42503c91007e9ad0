/*
 * Builds a ComponentName from the package name and class name in a component's info.
 */
package com.seltatra.gaia.helper.utils;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;

public final class ComponentUtils {

    private ComponentUtils() {
    }

    public static ComponentName toComponentName(ComponentInfo info) {
        return new ComponentName(info.packageName, info.name);
    }
}
