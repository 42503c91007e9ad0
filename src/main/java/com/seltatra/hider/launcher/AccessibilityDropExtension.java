/*
 * Answers every accessibility-drop query with the same result, built from true and false, whatever
 * item and view are passed in.
 */
package com.seltatra.hider.launcher;

import android.view.View;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.extension.SecondaryDropTargetExtension;

public class AccessibilityDropExtension implements SecondaryDropTargetExtension {

    @Override
    public ExtensionResult<Boolean> supportsAccessibilityDrop(ItemInfo info, View view) {
        return new ExtensionResult<>(true, false);
    }
}
