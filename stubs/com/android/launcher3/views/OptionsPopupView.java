// Stand-in for the launcher host's options popup (Launcher3-style): a list of option items over the workspace.
package com.android.launcher3.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class OptionsPopupView extends LinearLayout {

    public OptionsPopupView(Context context, List<OptionItem> items) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        for (OptionItem item : items) {
            TextView view = new TextView(context);
            view.setText(item.labelRes);
            view.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            view.setPadding(32, 24, 32, 24);
            // Only taps are wired and nothing is logged; Launcher3 also runs the item on a long
            // press and logs controlTypeForLog.
            view.setOnClickListener(v -> {
                if (item.clickListener.onLongClick(v)) close();
            });
            addView(view);
        }
    }

    public boolean close() {
        if (!(getParent() instanceof ViewGroup)) return false;
        ((ViewGroup) getParent()).removeView(this);
        return true;
    }

    public static class OptionItem {
        public final int labelRes;
        public final int iconRes;
        public final int controlTypeForLog;
        public final View.OnLongClickListener clickListener;

        public OptionItem(int labelRes, int iconRes, int controlTypeForLog, View.OnLongClickListener clickListener) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
            this.controlTypeForLog = controlTypeForLog;
            this.clickListener = clickListener;
        }
    }
}
