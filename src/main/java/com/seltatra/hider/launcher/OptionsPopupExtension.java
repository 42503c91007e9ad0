/*
 * Adds a settings item to the launcher's options popup that launches the module registered as
 * "hider.setting". getInstance returns the one instance held by INSTANCE_HOLDER. That instance
 * remembers the launcher from the latest onShowDefaultOptions call and passes it to the module
 * when the item is clicked.
 */
package com.seltatra.hider.launcher;

import android.view.View;

import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.extension.OptionsPopupViewExtension;
import com.android.launcher3.views.OptionsPopupView;
import com.seltatra.gaia.naked.core.InitOnce;
import com.seltatra.hider.module.commons.ModuleEntry;
import com.seltatra.hider.modules.config.ModuleRegistry;

import java.util.List;

public class OptionsPopupExtension implements OptionsPopupViewExtension {

    /**
     * Set in onShowDefaultOptions; clicks use whichever launcher last showed the menu.
     */
    private Launcher launcher;

    private static InitOnce<OptionsPopupExtension> INSTANCE_HOLDER = new InitOnce<>(
            OptionsPopupExtension::new);

    private OptionsPopupExtension() {
    }

    public static OptionsPopupViewExtension getInstance() {
        return INSTANCE_HOLDER.get();
    }

    private boolean onSettingsClicked(View view) {

        // With no module under that key, the click returns false and nothing is launched.
        ModuleEntry moduleEntry = ModuleRegistry.getInstance().getModule("hider.setting");
        if (null == moduleEntry) return false;
        moduleEntry.onLaunch(launcher);
        return true;
    }

    // ====================================================================
    // OptionsPopupViewExtension
    // ====================================================================
    @Override
    public void onShowDefaultOptions(Launcher launcher, List<OptionsPopupView.OptionItem> items) {
        // Stored before the item is added so the click handler has the launcher that built this
        // menu.
        this.launcher = launcher;
        items.add(new OptionsPopupView.OptionItem(R.string.module_name_setting
                , R.drawable.ic_setting
                , 4
                , this::onSettingsClicked));
    }

}
