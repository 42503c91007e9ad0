// Stand-in for the launcher host's model (Launcher3-style): one per process, tasks on a model thread, binds on the UI thread.
package com.android.launcher3;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.UserHandle;

import com.android.launcher3.model.BaseModelUpdateTask;
import com.android.launcher3.model.BgDataModel;
import com.android.launcher3.model.ModelWriter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class LauncherModel {

    public static final BgDataModel sBgDataModel = new BgDataModel();
    static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");

    static {
        sWorkerThread.start();
    }

    private static final Handler sWorker = new Handler(sWorkerThread.getLooper());
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final LauncherAppState mApp;
    private final AllAppsList mAllAppsList = new AllAppsList();
    private final ModelWriter mWriter = new ModelWriter();
    private WeakReference<Callbacks> mCallbacks = new WeakReference<>(null);

    LauncherModel(LauncherAppState app) {
        mApp = app;
    }

    public void enqueueModelUpdateTask(BaseModelUpdateTask task) {
        task.init(mApp, this, mAllAppsList);
        sWorker.post(task);
    }

    public Callbacks getCallback() {
        return mCallbacks.get();
    }

    void setCallback(Callbacks callbacks) {
        mCallbacks = new WeakReference<>(callbacks);
    }

    /**
     * Always hands back this one shared writer; Launcher3's getWriter takes hotseat and verify
     * flags and builds a new ModelWriter on each call.
     */
    public ModelWriter getWriter() {
        return mWriter;
    }

    public void runOnUiThread(Runnable r) {
        mUiHandler.post(r);
    }

    public interface Callbacks {
        void bindShortcutsUpdated(ArrayList<ShortcutInfo> updated, UserHandle user);

        void bindRestoreItemsChange(HashSet<ShortcutInfo> updates);

        void bindItemsRemoved(ArrayList<ItemInfo> removed);
    }

    public interface CallbackTask {
        void execute(Callbacks callbacks);
    }
}
