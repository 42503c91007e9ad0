/*
 * Single shared registry of guest processes, activities, services and connections, reached through
 * getInstance. Every method that touches the lists is synchronized on the instance, and nested
 * calls such as getGuestProcessInfo using findProcessByPid rely on that lock being reentrant.
 * Lists keep insertion order, which getTaskInfo uses to tell base from top. Connections are
 * cross-filed by addConnection and unfiled by removeConnection, and the two must stay symmetric.
 */
package com.seltatra.gaia.server.am;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.ArrayMap;

import com.seltatra.gaia.client.stub.GuestServiceConnection;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The guest processes, activities, services and connections the engine knows of. */
public class RunningData {
    private static final RunningData INSTANCE = new RunningData();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ArrayList<ProcessRecordG> processes = new ArrayList<>();
    private final ArrayList<ActivityRecordG> activities = new ArrayList<>();
    private final ArrayList<ServiceRecord> services = new ArrayList<>();
    /**
     * Keyed by each guest connection's Binder; one connection can have several bindings, hence a
     * list.
     */
    private final ArrayMap<IBinder, ArrayList<ConnectionBinding>> connections = new ArrayMap<>();

    public static RunningData getInstance() {
        return INSTANCE;
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public synchronized void addProcess(ProcessRecordG r) {
        processes.add(r);
    }

    synchronized void removeProcess(ProcessRecordG r) {
        processes.remove(r);
    }

    public synchronized List<ProcessRecordG> getProcesses() {
        // A copy, so callers can iterate it and make remote calls without holding this lock.
        return new ArrayList<>(processes);
    }

    public synchronized ProcessRecordG findProcessByPid(int pid) {
        for (ProcessRecordG r : processes) if (r.getPid() == pid) return r;
        return null;
    }

    synchronized ProcessRecordG findProcessByToken(IBinder clientToken) {
        // Compares Binder identity against the client, which stays set after kill, so a killed
        // process still matches.
        for (ProcessRecordG r : processes) if (r.getClient().asBinder() == clientToken) return r;
        return null;
    }

    public synchronized ProcessRecordG findProcess(String processName, int vuid) {
        // The same process name can exist under different vuids, so both must match; the first
        // match in insertion order is returned.
        for (ProcessRecordG r : processes) if (r.vuid == vuid && r.processName.equals(processName)) return r;
        return null;
    }

    synchronized GuestProcessInfo getGuestProcessInfo(int pid) {
        ProcessRecordG r = findProcessByPid(pid);
        return r == null ? null : new GuestProcessInfo(pid, r.vpid, r.vuid, r.processName, r.packageName);
    }

    synchronized void addActivity(ActivityRecordG r) {
        activities.add(r);
    }

    synchronized void removeActivity(ActivityRecordG r) {
        activities.remove(r);
    }

    synchronized ActivityRecordG findActivityRecord(IBinder token) {
        for (ActivityRecordG r : activities) if (r.token == token) return r;
        return null;
    }

    synchronized List<ActivityRecordG> findActivitiesByProcess(int pid) {
        List<ActivityRecordG> list = new ArrayList<>();
        for (ActivityRecordG r : activities) if (r.app.getPid() == pid) list.add(r);
        return list;
    }

    /**
     * Example: records in tasks 7, 3, 7, 7 in list order give, for task 7, the first as base, the
     * fourth as top and 3 activities; a task with no records gives null.
     */
    synchronized GaiaTaskInfo getTaskInfo(int taskId) {
        ActivityRecordG base = null, top = null;
        int n = 0;
        for (ActivityRecordG r : activities) {
            if (r.taskId != taskId) continue;
            if (base == null) base = r;
            top = r;
            n++;
        }
        return base == null ? null : new GaiaTaskInfo(taskId, base.component, top.component, n);
    }

    synchronized ParceledListSliceG<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags,
                                                                                        int vuid) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ServiceRecord r : services) {
            if (list.size() >= maxNum) break;
            // Services without a process are skipped and only the user part is compared: vuid
            // 210057 and a process vuid 210012 both give user 2 and match. maxNum of 0 or less
            // returns an empty list.
            if (r.app == null || GaiaUserHandle.getVuserId(r.app.vuid) != GaiaUserHandle.getVuserId(vuid)) continue;
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
            info.pid = r.app.getPid();
            info.uid = r.app.vuid;
            info.process = r.app.processName;
            info.started = r.startRequested;
            // Any nonzero foregroundId counts as foreground.
            info.foreground = r.foregroundId != 0;
            info.clientCount = r.connections.size();
            list.add(info);
        }
        return new ParceledListSliceG<>(list);
    }

    synchronized ServiceRecord findServiceRecord(ServiceInfo info, boolean create) {
        for (ServiceRecord r : services) {
            if (r.serviceInfo.name.equals(info.name) && r.serviceInfo.packageName.equals(info.packageName)
                    && r.serviceInfo.applicationInfo.uid == info.applicationInfo.uid) return r;
        }
        return null;
    }

    synchronized void addServiceRecord(ServiceRecord r) {
        services.add(r);
    }

    synchronized void removeServiceRecord(ServiceRecord r) {
        services.remove(r);
    }

    synchronized List<ServiceRecord> findServicesByProcess(int pid) {
        List<ServiceRecord> list = new ArrayList<>();
        for (ServiceRecord r : services) if (r.app != null && r.app.getPid() == pid) list.add(r);
        return list;
    }

    synchronized void addConnection(ConnectionBinding c) {
        IBinder key = c.conn.asBinder();
        // Filed under the connection's Binder in the service's map and the global map, then
        // appended to the binding, the client process and, if any, the activity lists.
        listFor(c.binding.service.connections, key).add(c);
        listFor(connections, key).add(c);
        c.binding.connections.add(c);
        c.binding.client.connections.add(c);
        if (c.activity != null) c.activity.connections.add(c);
    }

    /** Drops the connection everywhere but from the lists of skipApp, skipActivity and removed activities. */
    synchronized void removeConnection(ConnectionBinding c, ProcessRecordG skipApp, ActivityRecordG skipActivity) {
        IBinder key = c.conn.asBinder();
        removeFrom(c.binding.service.connections, key, c);
        removeFrom(connections, key, c);
        ServiceConnectionHolder b = c.binding;
        b.connections.remove(c);
        // Leaving the named lists alone keeps a caller that is looping over one of them
        // undisturbed; an activity already taken out of activities is skipped because
        // ServiceBinderRouter.removeActivity clears its list itself.
        if (b.client != skipApp) b.client.connections.remove(c);
        if (c.activity != null && c.activity != skipActivity && activities.contains(c.activity)) {
            c.activity.connections.remove(c);
        }
        // When the holder's last connection goes, the client process's entry leaves the intent
        // binding's apps map.
        if (b.connections.isEmpty()) b.intentBinding.apps.remove(b.client);
    }

    synchronized ArrayList<ConnectionBinding> getConnections(GuestServiceConnection conn) {
        // Returns the live list, not a copy, and null once the connection has no bindings, since
        // removeFrom drops empty lists.
        return connections.get(conn.asBinder());
    }

    private static ArrayList<ConnectionBinding> listFor(ArrayMap<IBinder, ArrayList<ConnectionBinding>> map,
                                                        IBinder key) {
        ArrayList<ConnectionBinding> list = map.get(key);
        // Creates the list on first use.
        if (list == null) map.put(key, list = new ArrayList<>());
        return list;
    }

    private static void removeFrom(ArrayMap<IBinder, ArrayList<ConnectionBinding>> map, IBinder key,
                                   ConnectionBinding c) {
        ArrayList<ConnectionBinding> list = map.get(key);
        if (list == null) return;
        list.remove(c);
        if (list.isEmpty()) map.remove(key);
    }
}
