// Stand-in for the launcher host's item record (Launcher3-style): where an item sits and what it opens.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

public class ItemInfo {

    public static final long CONTAINER_DESKTOP = -100;
    public static final long CONTAINER_HOTSEAT = -101;

    public long id = -1;
    public long container = -1;
    public long screenId = -1;
    public int cellX = -1;
    public int cellY = -1;
    public int spanX = 1;
    public int spanY = 1;
    public int rank;
    public CharSequence title;
    public Intent intent;
    public UserHandle user = Process.myUserHandle();

    public ComponentName getTargetComponent() {
        return intent == null ? null : intent.getComponent();
    }
}
