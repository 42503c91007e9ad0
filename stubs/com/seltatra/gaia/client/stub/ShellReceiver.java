// Stand-in for the host shell receiver a guest's broadcast pending intent fires: it finds the pending intent by
// its uuid (the action) and delivers the guest intent, as the guest sent it, to the guest receivers it resolves.
package com.seltatra.gaia.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.intent.ServiceShellRedirector;
import com.seltatra.gaia.remote.PendingResultData;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.PendingIntentRecord;
import com.seltatra.gaia.server.pm.PackageResolver;

import java.util.List;

public class ShellReceiver extends BroadcastReceiver {
    private static final String TAG = LogTag.of(ShellReceiver.class);

    @Override
    public void onReceive(Context context, Intent shell) {
        GuestActivityManager am = GuestActivityManager.getInstance();
        String uuid = shell.getAction();
        PendingIntentRecord record = uuid == null ? null : am.findPendingIntent(uuid);
        Intent guest = ServiceShellRedirector.getGuestIntent(shell);
        if (record == null || guest == null) {
            Log.w(TAG, "no pending intent for " + uuid);
            return;
        }
        PendingIntentRecord.PendingIntentSendInfo info = am.findPendingIntentSendInfo(uuid);
        if (info != null) guest = info.fillIn(guest);
        List<ResolveInfo> receivers = PackageResolver.getInstance()
                .queryReceivers(guest, ServiceShellRedirector.getVuserId(shell));
        if (receivers.isEmpty()) return;
        PendingResultData result = new PendingResultData(goAsync());
        for (ResolveInfo ri : receivers) {
            am.handleStaticBroadcast(ri.activityInfo.applicationInfo.uid, ri.activityInfo, guest, result);
        }
    }
}
