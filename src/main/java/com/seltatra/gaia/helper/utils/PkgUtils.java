/*
 * Checks package names against a regular expression.
 */
package com.seltatra.gaia.helper.utils;

import java.util.regex.Pattern;

public final class PkgUtils {

    /**
     * Needs two or more dot-separated parts, each starting with a letter: "com.example" matches,
     * while "example" and "com.1x" do not.
     */
    private static final Pattern PACKAGE_NAME =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    private PkgUtils() {
    }

    public static boolean isValidPackageName(String pkgName) {
        return pkgName != null && PACKAGE_NAME.matcher(pkgName).matches();
    }
}
