/*
 * Hooks for four activity lifecycle steps, each handed the activity that is going through the
 * step.
 */
package com.seltatra.commons.ui;

import android.app.Activity;

/**
 * Called by an activity at each lifecycle step; true means the step was taken over.
 */
public interface ActivityInterceptor {
    boolean onStart(Activity activity);

    boolean onResume(Activity activity);

    boolean onStop(Activity activity);

    boolean onPause(Activity activity);
}
