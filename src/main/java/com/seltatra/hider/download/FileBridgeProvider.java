package com.seltatra.hider.download;

import a.h.c.c_2;

import android.content.Context;

import base.commons.lib.util.LazyHolder;

public class FileBridgeProvider extends c_2 {

    /**
     * Each authority is the package name plus this suffix, e.g. "com.example" gives
     * "com.example.file.bridge.provider".
     */
    private static final String BRIDGE_SUFFIX = ".file.bridge.provider";
    private static final LazyHolder<String, Context> authorityCache = new LazyHolder<>(
            context -> context.getPackageName() + BRIDGE_SUFFIX);

    /**
     * Builds the bridge authority from the package name of the given context.
     */
    public static String getAuthority(Context context) {
        return authorityCache.get(context);
    }

}
