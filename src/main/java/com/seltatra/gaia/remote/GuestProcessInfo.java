/*
 * Immutable description of one guest process, as RunningData.getGuestProcessInfo builds it from a
 * ProcessRecordG.
 */
package com.seltatra.gaia.remote;

/** What a guest process is: its pids, guest uid and names. */
public class GuestProcessInfo {
    public final int pid;
    public final int vpid;
    /**
     * Follows the GaiaUserHandle layout, so getVuserId(vuid) gives the guest user.
     */
    public final int vuid;
    public final String processName;
    public final String packageName;

    public GuestProcessInfo(int pid, int vpid, int vuid, String processName, String packageName) {
        this.pid = pid;
        this.vpid = vpid;
        this.vuid = vuid;
        this.processName = processName;
        this.packageName = packageName;
    }
}
