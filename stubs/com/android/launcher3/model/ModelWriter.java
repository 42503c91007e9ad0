// Stand-in for the launcher host's model writer: keeps item positions in LauncherModel.sBgDataModel (no database).
package com.android.launcher3.model;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.util.ItemInfoMatcher;

import java.util.ArrayList;
import java.util.Iterator;

import static com.android.launcher3.LauncherModel.sBgDataModel;

public class ModelWriter {

    public void addOrMoveItemInDatabase(ItemInfo item, long container, long screenId, int cellX, int cellY) {
        synchronized (sBgDataModel) {
            item.container = container;
            item.screenId = screenId;
            item.cellX = cellX;
            item.cellY = cellY;
            if (item.id < 0) item.id = sBgDataModel.newItemId();
            sBgDataModel.itemsIdMap.put(item.id, item);
        }
    }

    public void updateItemInDatabase(ItemInfo item) {
        synchronized (sBgDataModel) {
            if (sBgDataModel.itemsIdMap.containsKey(item.id)) sBgDataModel.itemsIdMap.put(item.id, item);
        }
    }

    /**
     * Returns what it removed; Launcher3's deleteItemsFromDatabase returns nothing.
     */
    public ArrayList<ItemInfo> deleteItemsFromDatabase(ItemInfoMatcher matcher) {
        ArrayList<ItemInfo> removed = new ArrayList<>();
        synchronized (sBgDataModel) {
            for (Iterator<ItemInfo> it = sBgDataModel.itemsIdMap.iterator(); it.hasNext(); ) {
                ItemInfo info = it.next();
                if (matcher.matchesItem(info)) {
                    it.remove();
                    removed.add(info);
                }
            }
        }
        return removed;
    }

    public void addScreen(long screenId) {
        synchronized (sBgDataModel) {
            if (!sBgDataModel.workspaceScreens.contains(screenId)) sBgDataModel.workspaceScreens.add(screenId);
        }
    }
}
