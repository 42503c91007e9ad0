/*
 * Starts permission requests for GuestConstants.PERMISSIONS and routes activity results back to
 * the helper of the most recent request; permission results themselves are ignored here.
 */
package com.seltatra.hider.launcher;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.commons.lib.result.ActivityResultHandler;

import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.helper.compat.PermissionCompat;

public class ActivityResultDispatcher extends ActivityResultHandler {

    /**
     * Null until requestPermission first runs; each request replaces it, so only the latest
     * request receives activity results.
     */
    private PermissionCompat.Request permissionHelper;
    private static final int REQUEST_CODE = 743;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Activity results arriving before any request are dropped.
        if (null != permissionHelper) permissionHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void requestPermission(Activity activity, PermissionCompat.Callback callback) {
        permissionHelper = PermissionCompat.create(GuestConstants.PERMISSIONS);
        permissionHelper.start(activity, REQUEST_CODE, callback);

    }

}
