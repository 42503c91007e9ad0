package com.seltatra.hider.download;

import android.content.Context;

import base.commons.lib.util.LazyHolder;
import base.text.util.strings.StringFormatter;

import java.io.File;

public class TempFilePaths {

    private final static String TEMP_DIR_NAME = "GAMEBOX_TEMP";
    private static LazyHolder<File, Context> cacheDirHolder = new LazyHolder<>(Context::getExternalCacheDir);


    /**
     * Example: key "abc" gives "abc.gamedata".
     */
    public static String getDataFileName(String key) {
        return StringFormatter.concat(key, ".gamedata");
    }

    /**
     * Example: key "abc" gives "<external cache dir>/GAMEBOX_TEMP/abc.gamedata", or the same under
     * the app's cache dir while external storage is unavailable.
     */
    public static String getTempPath(Context context, String key) {
        File cacheDir = cacheDirHolder.get(context);
        if (cacheDir == null) cacheDir = context.getCacheDir();
        return cacheDir.getPath() + File.separator + TEMP_DIR_NAME + File.separator + getDataFileName(key);
    }

}
