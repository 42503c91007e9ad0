package com.seltatra.hider.download;

import android.content.Context;

import base.commons.lib.util.LazyHolder;
import base.text.util.strings.StringFormatter;

import java.io.File;

public class TempFilePaths {

    private final static String TEMP_DIR_NAME = "GAMEBOX_TEMP";
    private static LazyHolder<File, Context> cacheDirHolder = new LazyHolder<>(context -> {
        File cacheDir;
        cacheDir = context.getExternalCacheDir();
        return cacheDir;
    });


    /**
     * Example: key "abc" gives "abc.gamedata".
     */
    public static String getDataFileName(String key) {
        return StringFormatter.concat(key, ".gamedata");
    }

    /**
     * Example: key "abc" gives "<external cache dir>/GAMEBOX_TEMP/abc.gamedata".
     */
    public static String getTempPath(Context context, String key) {
        return cacheDirHolder.get(context).getPath() + File.separator + TEMP_DIR_NAME + File.separator + getDataFileName(key);
    }

}
