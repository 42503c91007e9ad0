// Stand-in for the launcher host's cell grid (Launcher3-style): one screen (or the hotseat) with a real occupancy grid.
package com.android.launcher3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class CellLayout extends ViewGroup {

    private final int mCountX;
    private final int mCountY;
    private final boolean[][] mOccupied;
    private int mCellWidth;
    private int mCellHeight;

    public CellLayout(Context context, int countX, int countY) {
        super(context);
        mCountX = countX;
        mCountY = countY;
        mOccupied = new boolean[countX][countY];
    }

    public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
        for (int y = 0; y + spanY <= mCountY; y++) {
            for (int x = 0; x + spanX <= mCountX; x++) {
                if (isRegionVacant(x, y, spanX, spanY)) {
                    cellXY[0] = x;
                    cellXY[1] = y;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRegionVacant(int x, int y, int spanX, int spanY) {
        for (int i = x; i < x + spanX; i++) {
            for (int j = y; j < y + spanY; j++) {
                if (mOccupied[i][j]) return false;
            }
        }
        return true;
    }

    void addViewToCellLayout(View child, ItemInfo info) {
        addView(child, new LayoutParams(info.cellX, info.cellY, info.spanX, info.spanY));
    }

    private void markCells(View child, boolean occupied) {
        if (!(child.getLayoutParams() instanceof LayoutParams)) return;
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        for (int i = Math.max(lp.cellX, 0); i < Math.min(lp.cellX + lp.spanX, mCountX); i++) {
            for (int j = Math.max(lp.cellY, 0); j < Math.min(lp.cellY + lp.spanY, mCountY); j++) {
                mOccupied[i][j] = occupied;
            }
        }
    }

    @Override
    public void onViewAdded(View child) {
        markCells(child, true);
    }

    @Override
    public void onViewRemoved(View child) {
        markCells(child, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mCellWidth = width / mCountX;
        // In this stub each cell is six fifths as tall as it is wide, and the grid's height is
        // that times the row count, whatever height is offered: 400 px wide with 4 columns and 4
        // rows gives 100×120 cells and 480 px in all. Launcher3 instead divides the offered height
        // among the rows.
        mCellHeight = mCellWidth * 6 / 5;
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(mCellWidth * lp.spanX, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mCellHeight * lp.spanY, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, mCellHeight * mCountY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = lp.cellX * mCellWidth;
            int top = lp.cellY * mCellHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    static class LayoutParams extends ViewGroup.LayoutParams {
        final int cellX;
        final int cellY;
        final int spanX;
        final int spanY;

        LayoutParams(int cellX, int cellY, int spanX, int spanY) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.spanX = spanX;
            this.spanY = spanY;
        }
    }
}
