/*
 * Runs a background service whose lifecycle callbacks each log the call and then pass it to the
 * GuestServiceManager singleton, returning the manager's answer to the system unchanged. The
 * service instance itself is handed over on create and destroy. The intent is handed over on bind,
 * rebind, unbind and start. The empty nested subclasses share all of this behavior and differ only
 * in class name, so one instance of each can exist at the same time. Binding, restart policy and
 * cleanup are therefore decided by the manager, not here.
 */
package com.seltatra.gaia.client.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.GuestConstants;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.client.core.GuestServiceManager;
import com.seltatra.gaia.helper.utils.GuestLog;

public class GuestServiceStub extends Service {
    /**
     * Log tag built from the parent class, so log lines from every subclass share this one tag.
     */
    private static final String TAG = LogTag.of(GuestServiceStub.class);

    /**
     * Each subclass adds nothing and inherits every callback below, so any component chosen by one
     * of these class names behaves exactly like the parent. Renaming or removing one breaks any
     * lookup that uses its name.
     */
    static public class Guest0 extends GuestServiceStub { }
    static public class Guest1 extends GuestServiceStub { }
    static public class Guest2 extends GuestServiceStub { }
    static public class Guest3 extends GuestServiceStub { }
    static public class Guest4 extends GuestServiceStub { }
    static public class Guest5 extends GuestServiceStub { }
    static public class Guest6 extends GuestServiceStub { }
    static public class Guest7 extends GuestServiceStub { }
    static public class Guest8 extends GuestServiceStub { }
    static public class Guest9 extends GuestServiceStub { }
    static public class Guest10 extends GuestServiceStub { }
    static public class Guest11 extends GuestServiceStub { }
    static public class Guest12 extends GuestServiceStub { }
    static public class Guest13 extends GuestServiceStub { }
    static public class Guest14 extends GuestServiceStub { }
    static public class Guest15 extends GuestServiceStub { }
    static public class Guest16 extends GuestServiceStub { }
    static public class Guest17 extends GuestServiceStub { }
    static public class Guest18 extends GuestServiceStub { }
    static public class Guest19 extends GuestServiceStub { }
    static public class Guest20 extends GuestServiceStub { }
    static public class Guest21 extends GuestServiceStub { }
    static public class Guest22 extends GuestServiceStub { }
    static public class Guest23 extends GuestServiceStub { }
    static public class Guest24 extends GuestServiceStub { }
    static public class Guest25 extends GuestServiceStub { }
    static public class Guest26 extends GuestServiceStub { }
    static public class Guest27 extends GuestServiceStub { }
    static public class Guest28 extends GuestServiceStub { }
    static public class Guest29 extends GuestServiceStub { }
    static public class Guest30 extends GuestServiceStub { }
    static public class Guest31 extends GuestServiceStub { }
    static public class Guest32 extends GuestServiceStub { }
    static public class Guest33 extends GuestServiceStub { }
    static public class Guest34 extends GuestServiceStub { }
    static public class Guest35 extends GuestServiceStub { }
    static public class Guest36 extends GuestServiceStub { }
    static public class Guest37 extends GuestServiceStub { }
    static public class Guest38 extends GuestServiceStub { }
    static public class Guest39 extends GuestServiceStub { }
    static public class Guest40 extends GuestServiceStub { }
    static public class Guest41 extends GuestServiceStub { }
    static public class Guest42 extends GuestServiceStub { }
    static public class Guest43 extends GuestServiceStub { }
    static public class Guest44 extends GuestServiceStub { }
    static public class Guest45 extends GuestServiceStub { }
    static public class Guest46 extends GuestServiceStub { }
    static public class Guest47 extends GuestServiceStub { }
    static public class Guest48 extends GuestServiceStub { }
    static public class Guest49 extends GuestServiceStub { }
    static public class Guest50 extends GuestServiceStub { }
    static public class Guest51 extends GuestServiceStub { }
    static public class Guest52 extends GuestServiceStub { }
    static public class Guest53 extends GuestServiceStub { }
    static public class Guest54 extends GuestServiceStub { }
    static public class Guest55 extends GuestServiceStub { }
    static public class Guest56 extends GuestServiceStub { }
    static public class Guest57 extends GuestServiceStub { }
    static public class Guest58 extends GuestServiceStub { }
    static public class Guest59 extends GuestServiceStub { }
    static public class Guest60 extends GuestServiceStub { }
    static public class Guest61 extends GuestServiceStub { }
    static public class Guest62 extends GuestServiceStub { }
    static public class Guest63 extends GuestServiceStub { }
    /**
     * Numbering jumps from 63 to 200, so the subclasses form two runs: 0 to 63 (64 classes) and
     * 200 to 250 (51 classes). A name such as Guest100 has no matching class.
     */
    static public class Guest200 extends GuestServiceStub { }
    static public class Guest201 extends GuestServiceStub { }
    static public class Guest202 extends GuestServiceStub { }
    static public class Guest203 extends GuestServiceStub { }
    static public class Guest204 extends GuestServiceStub { }
    static public class Guest205 extends GuestServiceStub { }
    static public class Guest206 extends GuestServiceStub { }
    static public class Guest207 extends GuestServiceStub { }
    static public class Guest208 extends GuestServiceStub { }
    static public class Guest209 extends GuestServiceStub { }
    static public class Guest210 extends GuestServiceStub { }
    static public class Guest211 extends GuestServiceStub { }
    static public class Guest212 extends GuestServiceStub { }
    static public class Guest213 extends GuestServiceStub { }
    static public class Guest214 extends GuestServiceStub { }
    static public class Guest215 extends GuestServiceStub { }
    static public class Guest216 extends GuestServiceStub { }
    static public class Guest217 extends GuestServiceStub { }
    static public class Guest218 extends GuestServiceStub { }
    static public class Guest219 extends GuestServiceStub { }
    static public class Guest220 extends GuestServiceStub { }
    static public class Guest221 extends GuestServiceStub { }
    static public class Guest222 extends GuestServiceStub { }
    static public class Guest223 extends GuestServiceStub { }
    static public class Guest224 extends GuestServiceStub { }
    static public class Guest225 extends GuestServiceStub { }
    static public class Guest226 extends GuestServiceStub { }
    static public class Guest227 extends GuestServiceStub { }
    static public class Guest228 extends GuestServiceStub { }
    static public class Guest229 extends GuestServiceStub { }
    static public class Guest230 extends GuestServiceStub { }
    static public class Guest231 extends GuestServiceStub { }
    static public class Guest232 extends GuestServiceStub { }
    static public class Guest233 extends GuestServiceStub { }
    static public class Guest234 extends GuestServiceStub { }
    static public class Guest235 extends GuestServiceStub { }
    static public class Guest236 extends GuestServiceStub { }
    static public class Guest237 extends GuestServiceStub { }
    static public class Guest238 extends GuestServiceStub { }
    static public class Guest239 extends GuestServiceStub { }
    static public class Guest240 extends GuestServiceStub { }
    static public class Guest241 extends GuestServiceStub { }
    static public class Guest242 extends GuestServiceStub { }
    static public class Guest243 extends GuestServiceStub { }
    static public class Guest244 extends GuestServiceStub { }
    static public class Guest245 extends GuestServiceStub { }
    static public class Guest246 extends GuestServiceStub { }
    static public class Guest247 extends GuestServiceStub { }
    static public class Guest248 extends GuestServiceStub { }
    static public class Guest249 extends GuestServiceStub { }
    static public class Guest250 extends GuestServiceStub { }

    /**
     * The manager's binder is returned as is. Because of the Nullable annotation a null result is
     * allowed, and with null the system treats the service as not bindable for that intent.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        GuestLog.debug(TAG, "onBind: intent=%s", intent);
        return GuestServiceManager.get().onServiceBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GuestLog.debug(TAG, "onCreate()");
        // The instance is registered with the manager only after the base onCreate has run, so the
        // manager always receives a service the framework has already set up.
        GuestServiceManager.get().onServiceCreate(this);
    }

    @Override
    public void onDestroy() {
        GuestLog.info(TAG, "onDestroy()");
        // The manager's cleanup runs before the base onDestroy. If it throws, the exception is
        // logged and reported instead of escaping the lifecycle callback, and the base onDestroy
        // call is then skipped.
        try {
            GuestServiceManager.get().onServiceDestroy(this);
            super.onDestroy();
        } catch (Exception e) {
            GuestLog.error(TAG, "destory carsh.", e);
            // The two empty strings and the null fill report fields that carry no data for this
            // case. The label names the callback where the failure occurred.
            ErrorReporter.get().report(e, "", "", "ServiceStub.OnDestory", null);
        }
    }

    @Override
    public void onRebind(Intent intent) {
        // By Android's rules, onRebind is only delivered when an earlier onUnbind returned true,
        // so whether this runs depends on the manager's onServiceUnbind result.
        GuestLog.debug(TAG, "onRebind: intent=%s", intent);
        GuestServiceManager.get().onServiceRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GuestLog.debug(TAG, "onStartCommand: intent=%s, flags=%s, startId=%s", intent, flags, startId);
        // The returned int is the restart mode, such as START_STICKY or START_NOT_STICKY, so the
        // manager alone decides whether the system recreates this service after a kill.
        return GuestServiceManager.get().onServiceStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        GuestLog.debug(TAG, "onUnbind: intent=%s", intent);
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return GuestServiceManager.get().onServiceUnbind(intent);
    }
}
