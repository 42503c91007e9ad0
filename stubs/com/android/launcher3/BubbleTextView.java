// Stand-in for the launcher host's shortcut icon view (Launcher3-style): title, install progress and badge count.
package com.android.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

import com.android.launcher3.badge.BadgeInfo;

public class BubbleTextView extends TextView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBadgeCount;

    public BubbleTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMaxLines(2);
    }

    public void applyFromShortcutInfo(ShortcutInfo info) {
        setTag(info);
        setText(info.title);
        setAlpha(info.isInstalling() ? 0.6f : 1f);
        invalidate();
    }

    public void applyBadge(BadgeInfo badgeInfo) {
        mBadgeCount = badgeInfo == null ? 0 : badgeInfo.getNotificationCount();
        invalidate();
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        ShortcutInfo info = (ShortcutInfo) getTag();
        if (info != null && info.isInstalling()) {
            mPaint.setColor(Color.LTGRAY);
            canvas.drawRect(0, h - 8, w, h, mPaint);
            mPaint.setColor(Color.BLUE);
            canvas.drawRect(0, h - 8, w * Math.max(0, Math.min(100, info.getInstallProgress())) / 100f, h, mPaint);
        }
        if (mBadgeCount > 0) {
            float r = h / 8f;
            mPaint.setColor(Color.RED);
            canvas.drawCircle(w - r, r, r, mPaint);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(r);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(mBadgeCount), w - r, r * 1.35f, mPaint);
        }
    }
}
