// Stand-in for the launcher host's workspace (Launcher3-style): screens of CellLayouts in order, plus the extra empty screen -201.
package com.android.launcher3;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class Workspace extends LinearLayout {

    public static final long EXTRA_EMPTY_SCREEN_ID = -201;
    private static final String TAG = "Workspace";

    private final Launcher mLauncher;
    private final ArrayList<Long> mScreenOrder = new ArrayList<>();
    private final HashMap<Long, CellLayout> mScreens = new HashMap<>();

    public Workspace(Launcher launcher) {
        super(launcher);
        mLauncher = launcher;
        setOrientation(VERTICAL);
    }

    public ArrayList<Long> getScreenOrder() {
        return mScreenOrder;
    }

    CellLayout getScreenWithId(long screenId) {
        return mScreens.get(screenId);
    }

    void insertNewWorkspaceScreen(long screenId) {
        // Fixed 4 by 5 grid and no duplicate check; Launcher3 sizes screens from the device
        // profile and throws on an existing id.
        CellLayout layout = new CellLayout(getContext(), 4, 5);
        mScreens.put(screenId, layout);
        mScreenOrder.add(screenId);
        addView(layout);
    }

    public void addExtraEmptyScreen() {
        if (!mScreens.containsKey(EXTRA_EMPTY_SCREEN_ID)) insertNewWorkspaceScreen(EXTRA_EMPTY_SCREEN_ID);
    }

    /**
     * Gives the extra empty screen a real id, placed last in the screen order; -1 when there is none.
     */
    public long commitExtraEmptyScreen() {
        CellLayout layout = mScreens.remove(EXTRA_EMPTY_SCREEN_ID);
        if (layout == null) return -1;
        mScreenOrder.remove(EXTRA_EMPTY_SCREEN_ID);
        long screenId = LauncherModel.sBgDataModel.newScreenId();
        mScreens.put(screenId, layout);
        mScreenOrder.add(screenId);
        mLauncher.getModelWriter().addScreen(screenId);
        return screenId;
    }

    public void addInScreen(View child, ItemInfo info) {
        CellLayout layout = mLauncher.getCellLayout(info.container, info.screenId);
        if (layout == null) {
            Log.w(TAG, "no cell layout for container " + info.container + " screen " + info.screenId);
            return;
        }
        child.setTag(info);
        layout.addViewToCellLayout(child, info);
    }
}
