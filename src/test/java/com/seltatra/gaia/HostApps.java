/*
 * Test helpers that register a bare package, with only a package name and a non-localized label,
 * in Robolectric's package manager. Connection is a Binder-backed GuestServiceConnection that
 * records the service binder handed to connected.
 */
package com.seltatra.gaia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;

import com.seltatra.gaia.client.stub.GuestServiceConnection;

import org.robolectric.RuntimeEnvironment;

/** Apps the tests put on the host for the package service to install as guests, and a guest's service connection. */
public final class HostApps {

    private HostApps() {
    }

    /**
     * Activities, services and receivers must be added separately; the returned PackageInfo is the
     * same object that was registered.
     */
    public static PackageInfo install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return pi;
    }

    /** Keeps the Binder it was last connected with. */
    public static class Connection extends Binder implements GuestServiceConnection {
        public IBinder service;

        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) {
            // Each call overwrites the field and the dead flag is ignored, so a later call with a
            // null service clears it.
            this.service = service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
