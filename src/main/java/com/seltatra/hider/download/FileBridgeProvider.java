/*
 * FileProvider subclass whose authority is the app's package name followed by a fixed suffix;
 * getAuthority returns that string through a LazyHolder built from the naming function.
 */
package com.seltatra.hider.download;

import androidx.core.content.FileProvider;

import android.content.Context;

import base.commons.lib.util.LazyHolder;

public class FileBridgeProvider extends FileProvider {

    private static final String BRIDGE_SUFFIX = ".file.bridge.provider";
    private static final LazyHolder<String, Context> authorityCache = new LazyHolder<>(
            context -> context.getPackageName() + BRIDGE_SUFFIX);

    public static String getAuthority(Context context) {
        return authorityCache.get(context);
    }

}
