/*
 * Tests PermissionCompat's callback rules. When all permissions are held, start calls back at once
 * with an empty denied array and launches no activity. Otherwise only a result carrying the
 * request code passed to start calls back, reporting what is still not granted, and only once.
 */
package com.seltatra.gaia.helper.compat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionCompatTest {
    private String[] denied;
    private int calls;
    /**
     * Keeps the last denied array and counts calls, so a missed or doubled callback shows up.
     */
    private final PermissionCompat.Callback callback = d -> { denied = d; calls++; };

    @Test
    public void resultRules() {
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        PermissionCompat.create(new String[]{CAMERA}).start(host, 7, callback);
        assertArrayEquals(new String[0], denied);
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        PermissionCompat.Request request = PermissionCompat.create(new String[]{CAMERA, READ_CONTACTS});
        request.start(host, 7, callback);
        // Code 8 is not the 7 given to start, so it is ignored and calls stays at 1 from the first
        // request.
        request.onActivityResult(8, Activity.RESULT_OK, null);
        assertEquals(1, calls);
        // backed out: what is still not granted counts as denied
        request.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[]{READ_CONTACTS}, denied);
        // A second result for code 7 after one was handled is ignored, so calls stays at 2.
        request.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(2, calls);
    }
}
