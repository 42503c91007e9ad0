// Stand-in for the engine's process supervisor (which forks a host process per guest process): a guest process is
// a record whose GuestProcessClient acts for it; vpids, kept per process name and user, come from 0..63 and
// 200..250 so that GuestServiceStub$Guest<vpid> exists.
package com.seltatra.gaia.server;

import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.util.ArrayMap;

import base.commons.lib.util.LogTag;
import com.seltatra.gaia.client.GuestProcessClient;
import com.seltatra.gaia.helper.utils.GuestLog;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.service.GuestAppService;

public final class GProcessSupervisorProvider {
    private static final String TAG = LogTag.of(GProcessSupervisorProvider.class);
    private static final ArrayMap<String, Integer> vpids = new ArrayMap<>();
    private static int nextPid = Process.myPid() + 1;

    private GProcessSupervisorProvider() {
    }

    public static synchronized int fetchVpid(ServiceInfo info, int vuserId) {
        return vpidFor(processName(info), vuserId);
    }

    private static int vpidFor(String processName, int vuserId) {
        String key = vuserId + ":" + processName;
        Integer vpid = vpids.get(key);
        if (vpid != null) return vpid;
        for (int v = 0; v <= 250; v = v == 63 ? 200 : v + 1) {
            if (!vpids.containsValue(v)) {
                vpids.put(key, v);
                return v;
            }
        }
        return -1;
    }

    private static String processName(ComponentInfo info) {
        return info.processName != null ? info.processName : info.packageName;
    }

    public static ProcessRecordG ensureProcess(ComponentInfo info, int vuserId) {
        return startProcess(processName(info), info.packageName, vuserId);
    }

    public static ProcessRecordG initGuestProcess(String callingName, String pkgName, int callingUid) {
        return startProcess(callingName != null ? callingName : pkgName, pkgName,
                GaiaUserHandle.getVuserId(callingUid));
    }

    private static synchronized ProcessRecordG startProcess(String name, String pkg, int vuserId) {
        GuestAppInfo app = GuestAppService.get().getGuestApp(pkg);
        if (app == null) {
            GuestLog.warnFormat(TAG, "no guest package %s for process %s", pkg, name);
            return null;
        }
        int vuid = GaiaUserHandle.getVuid(vuserId, app.appId);
        ProcessRecordG r = RunningData.getInstance().findProcess(name, vuid);
        if (r != null && r.isAlive()) return r;
        int vpid = vpidFor(name, vuserId);
        if (vpid < 0) return null;
        int pid = nextPid++;
        GuestProcessClient client = new GuestProcessClient(pid);
        r = new ProcessRecordG(name, pkg, vpid, vuid, pid, client);
        RunningData.getInstance().addProcess(r);
        GuestLog.infoFormat(TAG, "started %s", r);
        client.start();
        return r;
    }

    public static void onAppDoneBinding(ProcessRecordG r) {
        r.setReady();
    }

    public static void killPackage(String pkgName, int vuserId) {
        for (ProcessRecordG r : RunningData.getInstance().getProcesses()) {
            if (r.isAlive() && r.packageName.equals(pkgName) && GaiaUserHandle.getVuserId(r.vuid) == vuserId) {
                r.kill();
                GuestActivityManager.getInstance().onProcessDead(r);
            }
        }
    }

    /** A guest process keeps nothing beyond its life here, so stopping the package is killing its processes. */
    public static void forceStopPackage(String pkgName, int vuserId) {
        killPackage(pkgName, vuserId);
    }
}
