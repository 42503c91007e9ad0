/*
 * Runs a runtime-permission request in two steps. create wraps the permissions, and start either
 * answers at once when all are granted or launches PermissionActivity for a result. The caller's
 * activity must then pass its onActivityResult to the same Request, which works out the denied
 * list and calls the callback once.
 */
package com.seltatra.gaia.helper.compat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.client.stub.PermissionActivity;
import com.seltatra.gaia.helper.utils.GuestLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions through PermissionActivity and tells the caller which were denied.
 */
public class PermissionCompat {
    private static final String TAG = LogTag.of(PermissionCompat.class);
    private static final String EXTRA_DENIED = "rlt_permissions_denied";

    public interface Callback {
        /**
         * @param denied the permissions still not granted; empty when all are granted
         */
        void onResult(String[] denied);
    }

    /**
     * Keeps the input order and returns an empty array when everything is granted;
     * checkSelfPermission needs API 23.
     */
    public static String[] getUngrantedPermissions(Context context, String[] permissions) {
        List<String> ungranted = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                ungranted.add(permission);
            }
        }
        return ungranted.toArray(new String[0]);
    }

    public static Request create(String[] permissions) {
        return new Request(permissions);
    }

    public static class Request {
        private final String[] permissions;
        private Context context;
        private int requestCode;
        private Callback callback;

        private Request(String[] permissions) {
            this.permissions = permissions;
        }

        public void start(Activity activity, int requestCode, Callback callback) {
            // When nothing is missing, the callback runs right away on the caller's thread with an
            // empty array and no activity starts, so onActivityResult will ignore any later
            // result.
            if (getUngrantedPermissions(activity, permissions).length == 0) {
                callback.onResult(new String[0]);
                return;
            }
            // Keeps the application context rather than the activity, so a pending request does
            // not hold on to the activity.
            this.context = activity.getApplicationContext();
            this.requestCode = requestCode;
            this.callback = callback;
            activity.startActivityForResult(PermissionActivity.createTranslucentPermsIntent(permissions, false), requestCode);
        }

        /**
         * The activity lists the denied permissions; without that list (all granted, or backed out)
         * they are read again.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Ignores results for other request codes, and any result when no request is pending.
            if (callback == null || requestCode != this.requestCode) {
                return;
            }
            // A missing list falls back to checking the permissions again, so a user who backed
            // out gets the ones still ungranted.
            String[] denied = data == null ? null : data.getStringArrayExtra(EXTRA_DENIED);
            if (denied == null) {
                denied = getUngrantedPermissions(context, permissions);
            }
            GuestLog.debug(TAG, "result %d, denied: %d", resultCode, denied.length);
            Callback cb = callback;
            // Cleared before the call, so a second delivery of the same result, or one arriving
            // from inside the callback, is ignored.
            callback = null;
            cb.onResult(denied);
        }
    }
}
