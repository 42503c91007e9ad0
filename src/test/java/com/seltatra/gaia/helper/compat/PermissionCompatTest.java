package com.seltatra.gaia.helper.compat;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.seltatra.gaia.client.stub.PermissionActivity;
import com.seltatra.hider.launcher.ActivityResultDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionCompatTest {
    private String[] denied;
    private int calls;
    private final PermissionCompat.Callback callback = d -> { denied = d; calls++; };

    @Test
    public void dispatcherGetsDeniedFromPermissionActivity() {
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        ActivityResultDispatcher dispatcher = new ActivityResultDispatcher();
        dispatcher.requestPermission(host, callback);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), started.intent.getComponent().getClassName());

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, started.intent).create().get();
        activity.onRequestPermissionsResult(743, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        dispatcher.onActivityResult(started.requestCode, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, denied);
    }

    @Test
    public void resultRules() {
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        PermissionCompat.create(new String[]{CAMERA}).start(host, 7, callback);
        assertArrayEquals(new String[0], denied);
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        PermissionCompat.Request request = PermissionCompat.create(new String[]{CAMERA, READ_CONTACTS});
        request.start(host, 7, callback);
        request.onActivityResult(8, Activity.RESULT_OK, null);
        assertEquals(1, calls);
        // backed out: what is still not granted counts as denied
        request.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[]{READ_CONTACTS}, denied);
        request.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(2, calls);
    }
}
