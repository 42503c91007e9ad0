// Stand-in for the launcher host's in-memory model (Launcher3-style): workspace items by id and the screen order.
package com.android.launcher3.model;

import com.android.launcher3.ItemInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BgDataModel {

    public final ItemsIdMap itemsIdMap = new ItemsIdMap();
    public final ArrayList<Long> workspaceScreens = new ArrayList<>();
    private long mMaxItemId = 0;

    synchronized long newItemId() {
        for (Long id : itemsIdMap.keySet()) mMaxItemId = Math.max(mMaxItemId, id);
        return ++mMaxItemId;
    }

    public synchronized long newScreenId() {
        long id = 0;
        for (long screenId : workspaceScreens) id = Math.max(id, screenId + 1);
        return id;
    }

    public static class ItemsIdMap extends LinkedHashMap<Long, ItemInfo> implements Iterable<ItemInfo> {
        @Override
        public Iterator<ItemInfo> iterator() {
            return values().iterator();
        }
    }
}
