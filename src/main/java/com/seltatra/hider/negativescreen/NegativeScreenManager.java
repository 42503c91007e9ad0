/*
 * Replaces the content of the launcher's negative screen with a single centered label that shows
 * the app's name and fills the page.
 */
package com.seltatra.hider.negativescreen;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.Launcher;

/**
 * Fills the page the launcher keeps left of its first screen.
 */
public class NegativeScreenManager {

    private static final NegativeScreenManager INSTANCE = new NegativeScreenManager();

    public static NegativeScreenManager getInstance() {
        return INSTANCE;
    }

    public void attach(Launcher launcher) {
        ViewGroup page = (ViewGroup) launcher.getNegativeScreen();
        // Earlier views are removed first, so attaching again leaves one label instead of stacking
        // them.
        page.removeAllViews();
        TextView view = new TextView(launcher);
        view.setGravity(Gravity.CENTER);
        view.setText(launcher.getApplicationInfo().loadLabel(launcher.getPackageManager()));
        page.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
