/*
 * Answers activity, service and receiver queries by asking the host PackageManager. It keeps only
 * results whose package GuestAppService knows as a guest. Each kept component is rewritten on a
 * copy so its application uid is the guest vuid for the asked user and its process name is set.
 * resolveIntent and resolveService take the first match in the host's order, and the singleton is
 * dropped together with its LocalServiceHolder when the holder's callback runs.
 */
package com.seltatra.gaia.server.pm;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.seltatra.gaia.client.GuestContextProvider;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.LocalServiceHolder;
import com.seltatra.gaia.server.ServiceOrchestrator;
import com.seltatra.gaia.service.GuestAppService;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves intents against the guest packages only, from the component info the host PackageManager holds
 * for them; what it returns carries the guest uid of the asked user.
 */
public class PackageResolver {
    /**
     * Selects which PackageManager query runs; any value other than ACTIVITY or SERVICE means
     * receivers.
     */
    private static final int ACTIVITY = 0, SERVICE = 1, RECEIVER = 2;
    private static PackageResolver instance;
    private static LocalServiceHolder service;

    public static synchronized PackageResolver getInstance() {
        if (instance == null) instance = new PackageResolver();
        return instance;
    }

    public static synchronized ServiceOrchestrator getService() {
        if (service == null) {
            service = new LocalServiceHolder("package", null, () -> {
                synchronized (PackageResolver.class) {
                    instance = null;
                    service = null;
                }
            });
        }
        return service;
    }

    public int getPackageUid(String packageName, int vuserId) {
        GuestAppInfo app = GuestAppService.get().getGuestApp(packageName);
        // Returns -1 for a package that is not a guest; otherwise the vuid built from the user id
        // and the guest's app id.
        return app == null ? -1 : GaiaUserHandle.getVuid(vuserId, app.appId);
    }

    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags, int vuserId) {
        List<ResolveInfo> list = query(ACTIVITY, intent, resolvedType, flags, vuserId);
        // Null when nothing matches or when no match belongs to a guest.
        return list.isEmpty() ? null : list.get(0);
    }

    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags, int vuserId) {
        List<ResolveInfo> list = query(SERVICE, intent, resolvedType, flags, vuserId);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<ResolveInfo> queryReceivers(Intent intent, int vuserId) {
        return query(RECEIVER, intent, intent.getType(), 0, vuserId);
    }

    private List<ResolveInfo> query(int kind, Intent intent, String resolvedType, int flags, int vuserId) {
        Intent i = new Intent(intent);
        // The intent is copied so that setting the resolved type leaves the caller's intent as it
        // was; setDataAndType keeps the data and replaces the type.
        if (resolvedType != null) i.setDataAndType(i.getData(), resolvedType);
        PackageManager pm = GuestContextProvider.get().getContext().getPackageManager();
        List<ResolveInfo> found = kind == ACTIVITY ? pm.queryIntentActivities(i, flags)
                : kind == SERVICE ? pm.queryIntentServices(i, flags) : pm.queryBroadcastReceivers(i, flags);
        List<ResolveInfo> list = new ArrayList<>();
        for (ResolveInfo ri : found) {
            // Each result and its component info are copied before asGuest sets fields on them.
            ResolveInfo out = new ResolveInfo(ri);
            if (ri.serviceInfo != null) out.serviceInfo = asGuest(pm, new ServiceInfo(ri.serviceInfo), vuserId);
            if (ri.activityInfo != null) out.activityInfo = asGuest(pm, new ActivityInfo(ri.activityInfo), vuserId);
            // A result drops out when asGuest returned null, meaning a package that is not a guest
            // or an application the host cannot find.
            if (out.serviceInfo != null || out.activityInfo != null) list.add(out);
        }
        return list;
    }

    /** The component as a guest's, or null when its package is no guest. */
    private static <T extends ComponentInfo> T asGuest(PackageManager pm, T info, int vuserId) {
        GuestAppInfo app = GuestAppService.get().getGuestApp(info.packageName);
        if (app == null) return null;
        try {
            // A fresh ApplicationInfo is built from the component's own, or from the host
            // PackageManager when it has none, so the uid set below changes only this copy. A
            // failed lookup drops the component.
            info.applicationInfo = new ApplicationInfo(info.applicationInfo != null ? info.applicationInfo
                    : pm.getApplicationInfo(info.packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        info.applicationInfo.uid = GaiaUserHandle.getVuid(vuserId, app.appId);
        // The process name falls back to the application's process name, then to the package name.
        if (info.processName == null) info.processName = info.applicationInfo.processName != null
                ? info.applicationInfo.processName : info.packageName;
        return info;
    }
}
