// Stand-in for the launcher host activity (Launcher3-style): workspace, hotseat and shortcut views bound from the model; calls its extensions.
package com.android.launcher3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.launcher3.badge.BadgeInfo;
import com.android.launcher3.extension.ExtensionBase.ExtensionResult;
import com.android.launcher3.extension.LauncherExtension;
import com.android.launcher3.extension.NegativeScreenExtension;
import com.android.launcher3.extension.OptionsPopupViewExtension;
import com.android.launcher3.extension.SecondaryDropTargetExtension;
import com.android.launcher3.model.BgDataModel;
import com.android.launcher3.model.ModelWriter;
import com.android.launcher3.views.OptionsPopupView;
import com.seltatra.commons.ui.ActivityInterceptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Launcher extends Activity implements LauncherModel.Callbacks {

    private static final List<Object> sExtensions = new CopyOnWriteArrayList<>();
    private static ActivityInterceptor sActivityInterceptor;

    private LauncherModel mModel;
    private Workspace mWorkspace;
    private CellLayout mHotseat;
    private FrameLayout mRoot;
    private FrameLayout mNegativeScreen;
    private OptionsPopupView mOptionsPopup;
    private LauncherCallbacks mLauncherCallbacks;

    /**
     * One extension per class: adding another of the same class replaces it.
     */
    public static void addExtension(Object extension) {
        for (Object e : sExtensions) {
            if (e.getClass() == extension.getClass()) sExtensions.remove(e);
        }
        sExtensions.add(extension);
    }

    public static void setActivityInterceptor(ActivityInterceptor interceptor) {
        sActivityInterceptor = interceptor;
    }

    private static <T> List<T> extensions(Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        for (Object e : sExtensions) {
            if (type.isInstance(e)) list.add(type.cast(e));
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = LauncherAppState.getInstance(this).getModel();
        mWorkspace = new Workspace(this);
        mWorkspace.setOnLongClickListener(v -> showOptionsPopup() != null);
        mHotseat = new CellLayout(this, 4, 1);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(mWorkspace);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        column.addView(mHotseat);
        mRoot = new FrameLayout(this);
        mRoot.addView(column);
        setContentView(mRoot);

        mModel.setCallback(this);
        // In this stub the workspace is bound at once, on the UI thread, from the shared
        // background model. Launcher3 instead starts its loader and binds items through model
        // callbacks.
        bindWorkspace();
        for (NegativeScreenExtension e : extensions(NegativeScreenExtension.class)) {
            if (!e.existsNegativeScreen()) continue;
            if (mNegativeScreen == null) {
                mNegativeScreen = new FrameLayout(this);
                mWorkspace.addView(mNegativeScreen, 0);
            }
            e.addNegativeScreen(this);
        }
        for (LauncherExtension e : extensions(LauncherExtension.class)) {
            e.onWorkspaceLoaded(this);
        }
    }

    private void bindWorkspace() {
        BgDataModel model = LauncherModel.sBgDataModel;
        synchronized (model) {
            for (long screenId : model.workspaceScreens) mWorkspace.insertNewWorkspaceScreen(screenId);
            if (model.workspaceScreens.isEmpty()) mWorkspace.addExtraEmptyScreen();
            for (ItemInfo info : model.itemsIdMap) {
                CellLayout layout = getCellLayout(info.container, info.screenId);
                if (layout != null && info instanceof ShortcutInfo) {
                    mWorkspace.addInScreen(createShortcut(layout, (ShortcutInfo) info), info);
                }
            }
        }
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public ModelWriter getModelWriter() {
        return mModel.getWriter();
    }

    public CellLayout getCellLayout(long container, long screenId) {
        if (container == ItemInfo.CONTAINER_HOTSEAT) return mHotseat;
        return container == ItemInfo.CONTAINER_DESKTOP ? mWorkspace.getScreenWithId(screenId) : null;
    }

    public View createShortcut(CellLayout parent, ShortcutInfo info) {
        BubbleTextView view = new BubbleTextView(this);
        view.applyFromShortcutInfo(info);
        view.applyBadge(getBadgeInfo(info));
        return view;
    }

    private BadgeInfo getBadgeInfo(ItemInfo info) {
        for (LauncherExtension e : extensions(LauncherExtension.class)) {
            ExtensionResult<BadgeInfo> result = e.getBadgeInfo(this, info);
            if (result != null && result.handled) return result.result;
        }
        return null;
    }

    public void refreshBadges() {
        runOnUiThread(() -> {
            for (BubbleTextView view : getShortcutViews()) view.applyBadge(getBadgeInfo((ItemInfo) view.getTag()));
        });
    }

    public boolean supportsAccessibilityDrop(ItemInfo info, View view) {
        for (SecondaryDropTargetExtension e : extensions(SecondaryDropTargetExtension.class)) {
            ExtensionResult<Boolean> result = e.supportsAccessibilityDrop(info, view);
            if (result != null && result.handled) return result.result;
        }
        return true;
    }

    public List<OptionsPopupView.OptionItem> showOptionsPopup() {
        closeOptionsPopup();
        ArrayList<OptionsPopupView.OptionItem> items = new ArrayList<>();
        for (OptionsPopupViewExtension e : extensions(OptionsPopupViewExtension.class)) {
            e.onShowDefaultOptions(this, items);
        }
        mOptionsPopup = new OptionsPopupView(this, items);
        mRoot.addView(mOptionsPopup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return items;
    }

    private boolean closeOptionsPopup() {
        boolean closed = mOptionsPopup != null && mOptionsPopup.close();
        mOptionsPopup = null;
        return closed;
    }

    public View getNegativeScreen() {
        return mNegativeScreen;
    }

    /**
     * In this stub the callbacks receive start, resume, pause, stop, destroy, back, activity
     * results and permission results only. Launcher3 also forwards onCreate, onSaveInstanceState,
     * onTrimMemory and window attach and detach to them.
     */
    public void setLauncherCallbacks(LauncherCallbacks callbacks) {
        mLauncherCallbacks = callbacks;
    }

    private ArrayList<BubbleTextView> getShortcutViews() {
        ArrayList<CellLayout> layouts = new ArrayList<>();
        for (long screenId : mWorkspace.getScreenOrder()) layouts.add(mWorkspace.getScreenWithId(screenId));
        layouts.add(mHotseat);
        ArrayList<BubbleTextView> views = new ArrayList<>();
        for (CellLayout layout : layouts) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof BubbleTextView) views.add((BubbleTextView) layout.getChildAt(i));
            }
        }
        return views;
    }

    private void rebind(Collection<ShortcutInfo> infos) {
        for (BubbleTextView view : getShortcutViews()) {
            if (!infos.contains(view.getTag())) continue;
            view.applyFromShortcutInfo((ShortcutInfo) view.getTag());
            view.applyBadge(getBadgeInfo((ItemInfo) view.getTag()));
        }
    }

    @Override
    public void bindShortcutsUpdated(ArrayList<ShortcutInfo> updated, UserHandle user) {
        rebind(new HashSet<>(updated));
    }

    @Override
    public void bindRestoreItemsChange(HashSet<ShortcutInfo> updates) {
        rebind(updates);
    }

    @Override
    public void bindItemsRemoved(ArrayList<ItemInfo> removed) {
        for (BubbleTextView view : getShortcutViews()) {
            if (removed.contains(view.getTag())) ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (LauncherExtension e : extensions(LauncherExtension.class)) e.onNewIntent(this, intent);
    }

    @Override
    public void onBackPressed() {
        if (mLauncherCallbacks != null && mLauncherCallbacks.handleBackPressed()) return;
        if (closeOptionsPopup()) return;
        for (LauncherExtension e : extensions(LauncherExtension.class)) {
            if (e.onNoOpBackPressed(this)) return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sActivityInterceptor != null) sActivityInterceptor.onStart(this);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sActivityInterceptor != null) sActivityInterceptor.onResume(this);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sActivityInterceptor != null) sActivityInterceptor.onPause(this);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sActivityInterceptor != null) sActivityInterceptor.onStop(this);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mModel.getCallback() == this) mModel.setCallback(null);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mLauncherCallbacks != null) mLauncherCallbacks.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mLauncherCallbacks != null) {
            mLauncherCallbacks.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
