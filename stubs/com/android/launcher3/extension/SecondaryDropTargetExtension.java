// Stand-in for the launcher host's drop-target extension point: whether an item offers the accessibility drop action.
package com.android.launcher3.extension;

import android.view.View;

import com.android.launcher3.ItemInfo;

public interface SecondaryDropTargetExtension extends ExtensionBase {

    ExtensionResult<Boolean> supportsAccessibilityDrop(ItemInfo info, View view);
}
