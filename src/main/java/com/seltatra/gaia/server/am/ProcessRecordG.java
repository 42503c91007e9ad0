/*
 * Engine-side state of one guest process: its identity, the packages and connections it holds, and
 * an activity waiting for it. alive starts true and kill only clears it; ready is set once and
 * counts only while the process is alive.
 */
package com.seltatra.gaia.server.am;

import com.seltatra.gaia.client.GuestAppClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** A guest process: alive from start until killed, ready once it reported done binding. */
public class ProcessRecordG {
    public final String processName;
    public final String packageName;
    public final int vpid;
    public final int vuid;
    /**
     * Starts with the process's own package.
     */
    final List<String> pkgList = new ArrayList<>();
    final Vector<ConnectionBinding> connections = new Vector<>();
    /**
     * A single slot, set by ServiceBinderRouter.startActivity while the process is not ready, so a
     * later start of that kind replaces an earlier one.
     */
    ActivityRecordG pendingActivity;
    private final int pid;
    private final GuestAppClient client;
    private volatile boolean ready;
    private volatile boolean alive = true;

    public ProcessRecordG(String processName, String packageName, int vpid, int vuid, int pid, GuestAppClient client) {
        this.processName = processName;
        this.packageName = packageName;
        this.vpid = vpid;
        this.vuid = vuid;
        this.pid = pid;
        this.client = client;
        pkgList.add(packageName);
    }

    public boolean isReady() {
        return alive && ready;
    }

    public void setReady() {
        ready = true;
    }

    public boolean isAlive() {
        return alive;
    }

    public void kill() {
        alive = false;
    }

    public int getPid() {
        return pid;
    }

    /**
     * Null after kill, while getClient keeps returning the client for lookups such as
     * RunningData.findProcessByToken.
     */
    public GuestAppClient getThread() {
        return alive ? client : null;
    }

    public GuestAppClient getClient() {
        return client;
    }

    @Override
    public String toString() {
        return "ProcessRecordG{" + processName + " pid=" + pid + " vpid=" + vpid + " vuid=" + vuid + "}";
    }
}
