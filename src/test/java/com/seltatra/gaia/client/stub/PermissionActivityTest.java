/*
 * Tests PermissionActivity built from createTranslucentPermsIntent for camera and contacts. It
 * requests only the permissions not yet held and finishes with RESULT_OK and the denied names
 * under rlt_permissions_denied. An empty permission result finishes it cancelled. When everything
 * is already held, or the modeInt extra names an unknown mode, it finishes OK without requesting.
 */
package com.seltatra.gaia.client.stub;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String[] PERMS = {CAMERA, READ_CONTACTS};

    private static PermissionActivity start(Intent intent) {
        // Only onCreate runs, so every assertion below depends on the request or the finish having
        // happened during creation.
        return Robolectric.buildActivity(PermissionActivity.class, intent).create().get();
    }

    private static void assertFinished(PermissionActivity activity, int resultCode) {
        // Checks both that finish was called and the result code set before it.
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    @Test
    public void requestsOnlyUngrantedAndReturnsDenied() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        PermissionActivity activity = start(PermissionActivity.createTranslucentPermsIntent(PERMS, false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Camera is already held, so the request lists READ_CONTACTS alone.
        assertArrayEquals(new String[]{READ_CONTACTS}, request.requestedPermissions);

        // Answers the request as the system would, with the one requested permission denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFinished(activity, Activity.RESULT_OK);
        assertArrayEquals(new String[]{READ_CONTACTS},
                shadowOf(activity).getResultIntent().getStringArrayExtra("rlt_permissions_denied"));

        // an interrupted request comes back with empty arrays: cancelled, not granted
        activity = start(PermissionActivity.createTranslucentPermsIntent(PERMS, false));
        // The request code comes from the first activity's request, since this second activity's
        // request is never read.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertFinished(activity, Activity.RESULT_CANCELED);
    }

    @Test
    public void allGrantedFinishesOkWithoutRequest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        PermissionActivity activity = start(PermissionActivity.createTranslucentPermsIntent(PERMS, false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFinished(activity, Activity.RESULT_OK);
    }

    @Test
    public void badModeFinishesOk() {
        PermissionActivity activity = start(PermissionActivity.createTranslucentPermsIntent(PERMS, false)
                .putExtra("modeInt", 3));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFinished(activity, Activity.RESULT_OK);
    }
}
