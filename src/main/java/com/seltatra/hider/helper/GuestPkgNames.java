/*
 * Converts between a guest package name and its launcher component package, which is the host
 * package plus ".guest." placed in front of the guest name.
 */
package com.seltatra.hider.helper;

import com.seltatra.gaia.GuestConstants;

/**
 * The one mapping between a guest package and the package its launcher shortcuts point at.
 */
public final class GuestPkgNames {

    private static final String PREFIX = GuestConstants.HOST_PKG + ".guest.";

    private GuestPkgNames() {
    }

    public static String toComponentPkg(String guestPkg) {
        return PREFIX + guestPkg;
    }

    public static boolean isGuestComponentPkg(String componentPkg) {
        // At least one character must follow the prefix, so the bare prefix is not taken as a
        // guest package.
        return componentPkg != null && componentPkg.length() > PREFIX.length() && componentPkg.startsWith(PREFIX);
    }

    public static String toGuestPkg(String componentPkg) {
        // Anything without the prefix is returned as given, including null.
        return isGuestComponentPkg(componentPkg) ? componentPkg.substring(PREFIX.length()) : componentPkg;
    }
}
