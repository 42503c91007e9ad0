// Stand-in for the host shell activity a guest activity runs in (the guest's own activity cannot run here): it
// shows which guest component it hosts and tells the engine its task and its end. Fired from a guest's activity
// pending intent (the uuid as action) it starts the guest intent the pending intent holds, as the guest sent it.
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.seltatra.gaia.intent.ServiceShellRedirector;
import com.seltatra.gaia.remote.ShellIntentBuilder;
import com.seltatra.gaia.server.am.GuestActivityManager;

public class ShellActivity extends Activity {
    private IBinder token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GuestActivityManager am = GuestActivityManager.getInstance();
        Intent shell = getIntent();
        Intent guest = ServiceShellRedirector.getGuestIntent(shell);
        if (shell.hasExtra(ShellIntentBuilder.EXTRA_UUID)) {
            Intent fired = am.getFiredGuestIntent(shell);
            if (fired != null) am.startActivity(fired, null, null, null, ServiceShellRedirector.getVuserId(shell));
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setText(guest == null || guest.getComponent() == null ? "" : guest.getComponent().flattenToShortString());
        setContentView(view);
        token = ServiceShellRedirector.getToken(shell);
        if (token != null) am.attachToProcess(token, getTaskId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (token != null) GuestActivityManager.getInstance().finishActivity(token);
    }
}
