/*
 * Sets up the process at start: the guest context provider first, then the launcher's extensions
 * and activity interceptor, then the settings module, then the host supervisor daemon.
 */
package com.seltatra.hider;

import android.app.Application;

import com.android.launcher3.Launcher;
import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.client.stub.HostSupervisorDaemonService;
import com.seltatra.hider.launcher.AccessibilityDropExtension;
import com.seltatra.hider.launcher.ActivityLockCallback;
import com.seltatra.hider.launcher.HiderLauncherExtension;
import com.seltatra.hider.launcher.NegativeScreenExtensionImpl;
import com.seltatra.hider.launcher.OptionsPopupExtension;
import com.seltatra.hider.modules.config.ModuleRegistry;
import com.seltatra.hider.modules.config.SettingModule;

public class HiderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GuestContextProvider.get().init(this);
        Launcher.addExtension(new HiderLauncherExtension());
        Launcher.addExtension(new NegativeScreenExtensionImpl());
        Launcher.addExtension(OptionsPopupExtension.getInstance());
        Launcher.addExtension(new AccessibilityDropExtension());
        Launcher.setActivityInterceptor(new ActivityLockCallback());
        // Registered under "hider.setting": ModuleRegistry.getModule with that id returns this
        // SettingModule, whose onLaunch opens the lock password setup.
        ModuleRegistry.getInstance().register("hider.setting", new SettingModule());
        HostSupervisorDaemonService.startSupervisor(this);
    }
}
