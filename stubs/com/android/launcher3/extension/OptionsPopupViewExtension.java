// Stand-in for the launcher host's options-popup extension point: adds items when the popup opens.
package com.android.launcher3.extension;

import com.android.launcher3.Launcher;
import com.android.launcher3.views.OptionsPopupView;

import java.util.List;

public interface OptionsPopupViewExtension {

    void onShowDefaultOptions(Launcher launcher, List<OptionsPopupView.OptionItem> items);
}
