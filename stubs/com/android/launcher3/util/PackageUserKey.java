// Stand-in for the launcher host's package/user key, used to look badges up.
package com.android.launcher3.util;

import android.content.ComponentName;
import android.os.UserHandle;

import com.android.launcher3.ItemInfo;

import java.util.Objects;

public class PackageUserKey {

    public final String mPackageName;
    public final UserHandle mUser;

    public PackageUserKey(String packageName, UserHandle user) {
        mPackageName = packageName;
        mUser = user;
    }

    public static PackageUserKey fromItemInfo(ItemInfo info) {
        ComponentName cn = info.getTargetComponent();
        return cn == null ? null : new PackageUserKey(cn.getPackageName(), info.user);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackageUserKey && Objects.equals(mPackageName, ((PackageUserKey) o).mPackageName)
                && Objects.equals(mUser, ((PackageUserKey) o).mUser);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPackageName, mUser);
    }
}
