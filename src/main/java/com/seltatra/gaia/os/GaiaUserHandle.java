/*
 * Packs a guest user id and an app id into one guest uid, and unpacks the user back out of it.
 */
package com.seltatra.gaia.os;

/** A guest user: vuid = vuserId * PER_USER_RANGE + appId. */
public final class GaiaUserHandle {
    public static final int PER_USER_RANGE = 100000;
    public static final GaiaUserHandle VUSER_ALL = new GaiaUserHandle(-1);

    private final int vuserId;

    public GaiaUserHandle(int vuserId) {
        this.vuserId = vuserId;
    }

    public int getIdentifier() {
        return vuserId;
    }

    public static int getVuid(int vuserId, int appId) {
        // appId is reduced modulo PER_USER_RANGE first, so it cannot spill into the user part:
        // vuserId 2 with appId 10057 gives 210057, and getVuserId(210057) gives 2 back.
        return vuserId * PER_USER_RANGE + appId % PER_USER_RANGE;
    }

    public static int getVuserId(int vuid) {
        return vuid / PER_USER_RANGE;
    }
}
