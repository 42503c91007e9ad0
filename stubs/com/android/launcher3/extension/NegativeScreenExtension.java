// Stand-in for the launcher host's negative-screen extension point: the page left of the workspace.
package com.android.launcher3.extension;

import com.android.launcher3.Launcher;

public interface NegativeScreenExtension {

    void addNegativeScreen(Launcher launcher);

    boolean existsNegativeScreen();
}
