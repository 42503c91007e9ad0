/*
 * Hands out host notification ids from 1000 upward, one per distinct (uid, package, tag, id) key,
 * and builds host tags from the package and uid. It is a process-wide singleton. getService
 * returns a LocalServiceHolder whose callback drops both the singleton and the holder, so the next
 * getInstance starts again at 1000.
 */
package com.seltatra.gaia.server.notification;

import android.app.Notification;
import android.util.ArrayMap;

import com.seltatra.gaia.server.LocalServiceHolder;
import com.seltatra.gaia.server.ServiceOrchestrator;

/**
 * Maps a guest's notification (id, package, tag, uid) to the host id and tag it is posted under: ids are
 * handed out in order, one per guest notification; the tag names the guest package and uid.
 */
public class NotificationIdAllocator {
    private static final int FIRST_ID = 1000;
    private static NotificationIdAllocator instance;
    private static LocalServiceHolder service;

    private final ArrayMap<String, Integer> ids = new ArrayMap<>();
    private final ArrayMap<String, Notification> posted = new ArrayMap<>();
    private int nextId = FIRST_ID;

    public static synchronized NotificationIdAllocator getInstance() {
        if (instance == null) instance = new NotificationIdAllocator();
        return instance;
    }

    public static synchronized ServiceOrchestrator getService() {
        if (service == null) {
            service = new LocalServiceHolder("notification", null, () -> {
                synchronized (NotificationIdAllocator.class) {
                    instance = null;
                    service = null;
                }
            });
        }
        return service;
    }

    public synchronized int mapNotificationId(int id, String pkg, String tag, int uid) {
        // For example, uid 10005, pkg "a.b", no tag and id 3 give the key "10005/a.b/null/3". The
        // first new key gets 1000 and the next new key gets 1001; a repeated key gets back its
        // earlier id.
        String key = uid + "/" + pkg + "/" + tag + "/" + id;
        Integer hostId = ids.get(key);
        if (hostId == null) ids.put(key, hostId = nextId++);
        return hostId;
    }

    public String mapNotificationTag(int id, String pkg, String tag, int uid) {
        // For example, pkg "a.b", uid 10005 and tag "t" give "a.b@10005:t"; without a tag the
        // result is "a.b@10005".
        return pkg + "@" + uid + (tag == null ? "" : ":" + tag);
    }

    public synchronized void addNotification(int id, String tag, String pkg, int uid, Notification notification) {
        posted.put(tag + "#" + id, notification);
    }
}
