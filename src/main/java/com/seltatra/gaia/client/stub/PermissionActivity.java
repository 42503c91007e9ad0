/*
 * Runs a translucent activity whose job is chosen by an int extra holding a Mode ordinal. The
 * static factories build explicit intents aimed at either the helper package or the host package.
 * onCreate validates the ordinal and sends the intent to one of three handlers. The permission
 * path requests only ungranted permissions, and onRequestPermissionsResult turns the answer into
 * RESULT_OK (with a denied list when needed) or RESULT_CANCELED. The other two paths call a helper
 * provider or open notification-listener settings, then finish at once.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.R;
import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.helper.compat.PermissionCompat;
import com.seltatra.gaia.helper.utils.GuestLog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lib.common.core.provider.ProviderCaller;
import lib.common.core.utils.ArrayUtils;

/**
 * 半透明权限申请Activity
 * 按 Mode 分别用于: 申请权限; 拉起 helper 进程; 打开通知监听设置页.
 */
public class PermissionActivity extends Activity {
    private static final String TAG = LogTag.of(PermissionActivity.class);

    /**
     * The mode travels as its ordinal, so reordering or inserting constants changes the meaning of
     * intents already built, including a PendingIntent still held by a posted notification.
     */
    static public enum Mode {
        TRANSLUCENT_PERMS,
        INIT_PROCESS,
        OBSERVE_NOTIFICATION,
    }

    private static final String EXTRA_REQUEST_PERMISSION = "need_request_permission";
    private static final String EXTRA_MODE_INT = "modeInt";

    /**
     * Lets onRequestPermissionsResult recognise results belonging to this activity's own request.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 743;

    static public Intent createInitProcessIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.calculator.vault.hider.hider32helper",
                PermissionActivity.class.getCanonicalName()));
        // NEW_TASK is needed because this intent may be started from a service or another
        // non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MODE_INT, Mode.INIT_PROCESS.ordinal());
        return intent;
    }

    static public Intent createObserveNotificationIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.app.calculator.vault.hider",
                PermissionActivity.class.getCanonicalName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Used as the tap target of the observe notification built in HostSupervisorDaemonService.
        intent.putExtra(EXTRA_MODE_INT, Mode.OBSERVE_NOTIFICATION.ordinal());
        return intent;
    }

    /**
     * inHelper true targets the helper package, and false targets the host package. No
     * FLAG_ACTIVITY_NEW_TASK is set here, so starting this from a non-Activity context needs that
     * flag added.
     */
    static public Intent createTranslucentPermsIntent(String[] permissions, boolean inHelper) {
        Intent intent = new Intent();

        if (inHelper) {
            intent.setComponent(new ComponentName(
                    "com.calculator.vault.hider.hider32helper",
                    PermissionActivity.class.getCanonicalName()));
        } else {
            intent.setComponent(new ComponentName(
                    "com.app.calculator.vault.hider",
                    PermissionActivity.class.getCanonicalName()));
        }

        intent.putExtra(EXTRA_MODE_INT, Mode.TRANSLUCENT_PERMS.ordinal());
        intent.putExtra(EXTRA_REQUEST_PERMISSION, permissions);
        return intent;
    }


    private void requestPermissions(String[] permissions) {
        // A null or empty list finishes with RESULT_OK, so the caller sees success when there was
        // nothing to ask for.
        if (permissions == null || permissions.length <= 0) {
            finishOk();
            return;
        }
        try {
            // 权限申请回调方法 onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
        } catch (Throwable e) {
            // A failure to start the request is logged and also reported as RESULT_OK, so callers
            // cannot tell it apart from all permissions being granted.
            GuestLog.logException(TAG, e);
            finishOk();
        }
    }

    /**
     * 使用 NotificationListener 的时候, 就需要有USER去手动开权限
     */
    private boolean openNotificationSettings() {
        boolean success;
        try  {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                startActivity(intent);
                success = true;
            } catch (Exception error) {
                success = false;
                error.printStackTrace();
            }
        }
        if (!success) {
            // Shown only when both attempts failed. The caller ignores the return value and
            // finishes anyway.
            Toast.makeText(this, "Sorry! Your device is not supporting Notification-Manager!", Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    private void handleTranslucentPerms(Intent intent) {
        String[] permissionsRequested = intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSION);
        if (ArrayUtils.isEmpty(permissionsRequested)) {
            // 没有请求权限就直接finish吧
            finishOk();
            return;
        }
        // Example: requested [CAMERA, READ_CONTACTS] with CAMERA already granted gives
        // [READ_CONTACTS], so only that one is shown to the user. If both are granted the result
        // is empty and the activity finishes OK.
        String[] permissionsToRequest = PermissionCompat.getUngrantedPermissions(this, permissionsRequested);
        if (ArrayUtils.isEmpty(permissionsToRequest)) {
            GuestLog.debug(TAG, "to start activity request permission: %s; pkgName=%s; all granted, finish;",
                    permissionsRequested, getPackageName());
            finishOk();
            return;
        }

        requestPermissions(permissionsToRequest);
    }

    private void handleInitProcess(Intent intent) {
        // The provider call's result is ignored, and the activity finishes right after it, whether
        // or not the helper process started.
        ProviderCaller.call(GuestContextProvider.get().getAppContext(),
                "com.calculator.vault.hider.hider32helper.gaia.service.GuestProcessTaskManagerProvider",
                ".ensure_helper_run_1", null, null);
        finishOk();
    }

    private void handleObserveNotification(Intent intent) {
        // Finishing right after opening settings means this translucent activity does not stay
        // behind the settings screen.
        openNotificationSettings();
        finishOk();
    }

    private void cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void reportDeniedPermissions(String[] permissions) {
        if (permissions == null || permissions.length <= 0) {
            finishOk();
        }

        Intent intent = new Intent();
        // The caller reads the denied names from this extra on an OK result. An OK result without
        // the extra means everything was granted.
        intent.putExtra("rlt_permissions_denied", permissions);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed" );
        // RESULT_CANCELED is set before finishing, so the caller can tell the user backed out
        // rather than answered.
        cancelAndFinish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, because the window is built from the theme
        // at that point.
        setTheme(R.style.GaiaPermissionActivityTheme);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        GuestLog.debug(TAG, "onCreate() with intent: %s", intent);

        // The default of -1 makes a missing extra fail the range check. Example: with three modes,
        // 3 or -1 both lead to finishOk without any handler running.
        int modeInt = intent.getIntExtra(EXTRA_MODE_INT, -1);
        if (modeInt < 0 || modeInt >= Mode.values().length) {
            finishOk();
            return;
        }

        switch (Mode.values()[modeInt]) {
            case TRANSLUCENT_PERMS:
                handleTranslucentPerms(intent);
                break;
            case INIT_PROCESS:
                handleInitProcess(intent);
                break;
            case OBSERVE_NOTIFICATION:
                handleObserveNotification(intent);
                break;
            // Reached only if a Mode constant is added without its own case. The permission path
            // is then used as the fallback.
            default:
                handleTranslucentPerms(intent);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy" );
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
                // grantResults runs parallel to permissions. If the request is interrupted, both
                // arrays are empty, which counts as a cancellation.
                if (grantResults.length <= 0) {
                    cancelAndFinish();
                    break;
                }
                List<String> permissionsDenied = new LinkedList<>();
                // Example: permissions [CAMERA, MIC] with results [GRANTED, DENIED] collects
                // [MIC], which is then returned in the result extra. This loop indexes
                // grantResults by the permissions index, relying on the two arrays having the same
                // length.
                for (int i = 0; i < permissions.length; i++) {
                    int result = grantResults[i];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsDenied.add(permissions[i]);
                    }
                }
                String[] deniedPermissions = permissionsDenied.toArray(new String[0]);

                if (deniedPermissions.length <= 0) {
                    GuestLog.debug(TAG, "all permission granted: %s", Arrays.asList(permissions) );

                    finishOk();
                } else {
                    GuestLog.debug(TAG, "some permission denied: %s", Arrays.asList(deniedPermissions));

                    reportDeniedPermissions(deniedPermissions);
                }
                break;
            }
        }
    }
}
