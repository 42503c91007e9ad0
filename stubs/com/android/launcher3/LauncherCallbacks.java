// Stand-in for the launcher host's callbacks hook (Launcher3-style): a plug-in receives the launcher activity's events.
package com.android.launcher3;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

public interface LauncherCallbacks {

    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    boolean startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData);

    void bindAllApplications(ArrayList<AppInfo> apps);

    void onLauncherProviderChange();

    boolean hasSettings();

    boolean handleBackPressed();

    void onHomeIntent(boolean internalStateHandled);

    void onTrimMemory(int level);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onAttachedToWindow();

    void onDetachedFromWindow();

    void dump(String prefix, FileDescriptor fd, PrintWriter w, String[] args);
}
