// Stand-in for the launcher host's item matcher: selects workspace items by target package (and user).
package com.android.launcher3.util;

import android.content.ComponentName;
import android.os.UserHandle;

import com.android.launcher3.ItemInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class ItemInfoMatcher {

    public abstract boolean matches(ItemInfo info, ComponentName cn);

    public boolean matchesItem(ItemInfo info) {
        ComponentName cn = info.getTargetComponent();
        return cn != null && matches(info, cn);
    }

    public static ItemInfoMatcher ofPackage(String packageName) {
        return of(Collections.singleton(packageName), null);
    }

    public static ItemInfoMatcher ofPackages(HashSet<String> packageNames, UserHandle user) {
        return of(packageNames, user);
    }

    private static ItemInfoMatcher of(Set<String> packageNames, UserHandle user) {
        return new ItemInfoMatcher() {
            @Override
            public boolean matches(ItemInfo info, ComponentName cn) {
                // A null user matches all users here; Launcher3 compares info.user with it, so
                // null matches none.
                return packageNames.contains(cn.getPackageName()) && (user == null || user.equals(info.user));
            }
        };
    }
}
