/*
 * Checks where a keyed temp file is placed and that the bridge provider serves it back. With no
 * external cache dir the path falls under the internal cache dir; otherwise it falls under the
 * external cache dir. Either way the path is GAMEBOX_TEMP/<key>.gamedata. The file is then written
 * at the external path and read back through a content URI on the provider's authority.
 */
package com.seltatra.hider.download;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FileBridgeProviderTest {

    @Test
    public void tempFileIsServedThroughTheBridgeAuthority() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // external storage unavailable: the app's cache dir stands in
        Context unmounted = new ContextWrapper(ctx) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        // Worked case: key "abc" with no external cache gives
        // <cacheDir>/GAMEBOX_TEMP/abc.gamedata.
        assertEquals(new File(ctx.getCacheDir(), "GAMEBOX_TEMP/abc.gamedata").getPath(),
                TempFilePaths.getTempPath(unmounted, "abc"));
        String path = TempFilePaths.getTempPath(ctx, "abc");
        assertEquals(new File(ctx.getExternalCacheDir(), "GAMEBOX_TEMP/abc.gamedata").getPath(), path);
        String authority = FileBridgeProvider.getAuthority(ctx);
        assertEquals("com.app.calculator.vault.hider.file.bridge.provider", authority);

        File file = new File(path);
        // The directory is created here so the write succeeds whether or not it already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("game data".getBytes(StandardCharsets.UTF_8));
        }
        // The URI path is the file's path relative to the external cache dir, prefixed with the
        // external_cache segment. Reading it back proves the provider maps that segment to
        // getExternalCacheDir().
        Uri uri = Uri.parse("content://" + authority + "/external_cache/GAMEBOX_TEMP/abc.gamedata");
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            assertEquals("game data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
