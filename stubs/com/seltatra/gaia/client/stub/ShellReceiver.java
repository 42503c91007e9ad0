// Stand-in for the host shell receiver that redirected guest broadcasts and a guest's fired broadcast pending intent
// reach: for a pending intent it finds the record by its uuid (the action) and fills the guest intent in; it
// delivers the guest intent to the guest receivers it resolves for the shell's guest user.
package com.seltatra.gaia.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.intent.ServiceShellRedirector;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.remote.ShellIntentBuilder;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.pm.PackageResolver;

import java.util.List;

public class ShellReceiver extends BroadcastReceiver {
    private static final String TAG = LogTag.of(ShellReceiver.class);

    @Override
    public void onReceive(Context context, Intent shell) {
        GuestActivityManager am = GuestActivityManager.getInstance();
        Intent guest = shell.hasExtra(ShellIntentBuilder.EXTRA_UUID) ? am.getFiredGuestIntent(shell)
                : ServiceShellRedirector.getGuestIntent(shell);
        if (guest == null) {
            Log.w(TAG, "no guest intent or pending intent for " + shell.getAction());
            return;
        }
        List<ResolveInfo> receivers = PackageResolver.getInstance()
                .queryReceivers(guest, ServiceShellRedirector.getVuserId(shell));
        if (receivers.isEmpty()) return;
        PendingResultData result = new PendingResultData(goAsync());
        for (ResolveInfo ri : receivers) {
            am.handleStaticBroadcast(ri.activityInfo.applicationInfo.uid, ri.activityInfo, guest, result);
        }
    }
}
