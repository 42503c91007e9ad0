/*
 * Finds free workspace cells for new items screen by screen. It keeps one search cursor per item
 * span size, so items of one size keep filling forward from where the last search stopped.
 * findSpace picks or creates the cursor for the span and asks it for a cell; getCellLayout and
 * getScreenId then tell where that cell is. Each cursor takes its first screen from the screen
 * strategy, then walks later screens in workspace order, adding empty screens when it runs out.
 * The strategy must be set before the first findSpace for a span, since it shapes only the
 * cursor's first screen.
 */
package com.seltatra.hider.launcher;

import android.util.Log;

import base.commons.lib.util.LogTag;
import base.text.util.strings.StringFormatter;

import com.android.launcher3.CellLayout;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.Workspace;
import com.seltatra.hider.modules.config.model.ScreenStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpaceFinder {

    /**
     * The desktop container is used unless setContainer changes it.
     */
    private static final long DEFAULT_CONTAINER = ItemInfo.CONTAINER_DESKTOP;
    private static final String TAG = LogTag.of(SpaceFinder.class);
    /**
     * The cursor used by the last findSpace; null before the first call, so getCellLayout and
     * getScreenId need findSpace to have run.
     */
    private SpaceFinderScreen currentSpace;
    /**
     * One cursor per span, keyed by spaceKey.
     */
    private Map<String, SpaceFinderScreen> spaceFinders;
    private Launcher launcher;
    private Workspace workspace;
    private ScreenStrategy screenStrategy;
    /**
     * announceScreenStrategy stays false until setScreenStrategy runs; without it a cursor starts
     * at the first screen.
     */
    private boolean announceScreenStrategy = false, forceScreenStrategy;
    private long container;

    /**
     * Example: a 2 by 1 span gives "2_1", so the same span always maps to the same cursor.
     */
    private static String spaceKey(int spanX, int spanY) {
        return spanX + "_" + spanY;
    }

    /**
     * A new cursor picks its first screen in its constructor, using the strategy and container in
     * place at that moment.
     */
    private SpaceFinderScreen getSpaceFinder(int spanX, int spanY) {
        String spaceKey = spaceKey(spanX, spanY);
        SpaceFinderScreen finder = spaceFinders.get(spaceKey);
        if (finder == null) {
            finder = new SpaceFinderScreen(spanX, spanY);
            spaceFinders.put(spaceKey, finder);
        }
        return finder;
    }

    public SpaceFinder(Launcher launcher) {
        spaceFinders = new HashMap<>();
        this.launcher = launcher;
        workspace = launcher.getWorkspace();
        container = DEFAULT_CONTAINER;
    }

    /**
     * Only cursors created after this call use the strategy; existing ones keep their position.
     */
    public void setScreenStrategy(ScreenStrategy screenStrategy, boolean force) {
        announceScreenStrategy = true;
        this.screenStrategy = screenStrategy;
        forceScreenStrategy = force;
    }

    public CellLayout getCellLayout() {
        return currentSpace.cellLayout;
    }

    public long getContainer() {
        return container;
    }

    public long getScreenId() {
        return currentSpace.screenId;
    }

    /**
     * Looks for a free cell of the given span, moving on to further screens when needed.
     *
     * @param cellXY receives the found cell
     * @param spanX  horizontal span of the item
     * @param spanY  vertical span of the item
     * @return true if find cell
     */
    public boolean findSpace(int[] cellXY, int spanX, int spanY) {
        // Later calls with the same span resume on the screen where the last search left off.
        currentSpace = getSpaceFinder(spanX, spanY);
        return currentSpace.findCell(cellXY);
    }

    public void setContainer(long container) {
        this.container = container;
    }

    /**
     * Search cursor for one span size; screenIndex is the position in the screen order that the
     * next advance will use.
     */
    private class SpaceFinderScreen {
        final int spanX;
        final int spanY;
        int screenIndex;
        /**
         * Set once this cursor has added a screen; from then on findCell stops instead of moving
         * further.
         */
        boolean extraScreensAdded = false;
        CellLayout cellLayout;
        List<Long> orderedScreens;
        long screenId;  // screen Id for current screen

        public SpaceFinderScreen(int x, int y) {
            spanX = x;
            spanY = y;
            screenIndex = 0;
            advance();
        }

        /**
         * Makes sure at least atLeast screens exist; if the only screen is the extra empty one,
         * it is committed first.
         */
        private void ensureScreens(int atLeast) {
            // A workspace whose only screen is the extra empty one first gets it committed as a
            // real first screen.
            if (atLeast >= 1 && (orderedScreens.size() == 1
                    && orderedScreens.get(0) == Workspace.EXTRA_EMPTY_SCREEN_ID)) {
                // The committed id must come back as the first id in the refreshed order, or an
                // IllegalArgumentException is thrown.
                if (workspace.commitExtraEmptyScreen() != (orderedScreens = workspace.getScreenOrder()).get(0)) {
                    Log.d(TAG, "SpaceFinder init first screen failed");
                    throw new IllegalArgumentException("SpaceFinder init first screen failed");
                }
            }
            // Each pass adds and commits one screen, which must appear last in the refreshed
            // order; otherwise an IllegalStateException is thrown.
            while (orderedScreens.size() < atLeast) {
                workspace.addExtraEmptyScreen();
                if (workspace.commitExtraEmptyScreen() != (orderedScreens = workspace.getScreenOrder()).get(orderedScreens.size() - 1)) {
                    Log.d(TAG, new StringBuilder()
                            .append("SpaceFinder not consist screenIndex:")
                            .append(screenIndex).append(" screenId:")
                            .append(screenId).toString());
                    throw new IllegalStateException("state not consistence in Space Finder");
                }

                extraScreensAdded = true;
            }
        }

        /**
         * Moves to the next screen and fetches its cell layout for the current container. The
         * first call applies the strategy; later calls take screen screenIndex, adding screens as
         * needed.
         */
        private void advance() {
            orderedScreens = workspace.getScreenOrder();
            switch (screenIndex) {
                case 0: {
                    if (announceScreenStrategy) {
                        switch (screenStrategy) {
                            case FIRST: {
                                // FIRST: screen 0, and the next advance goes to index 1.
                                ensureScreens(1);
                                screenId = orderedScreens.get(0);
                                break;
                            }
                            // SECOND: index 1 is set here and then incremented, so a later advance
                            // goes to the third screen and the first screen is never searched.
                            case SECOND: {
                                ensureScreens(2);
                                screenId = orderedScreens.get(1);
                                screenIndex = 1;
                                break;
                            }
                            // LAST_NOT_FIRST needs at least two screens. Example: with 4 screens
                            // it uses index 3 and the next advance adds a fifth. With 1 screen, a
                            // second is added, so extraScreensAdded is already set.
                            case LAST_NOT_FIRST: {
                                ensureScreens(2);
                                screenId = orderedScreens
                                        .get(orderedScreens.size() - 1);
                                screenIndex = orderedScreens.size() - 1;
                                break;
                            }
                            // Any other strategy uses screen id 0 directly, without checking the
                            // screen order.
                            default: {
                                screenId = 0;
                            }
                        }
                    } else {
                        // No strategy: start at the first screen.
                        ensureScreens(1);
                        screenId = orderedScreens.get(screenIndex);
                    }
                    ++screenIndex;
                    break;
                }
                default: {
                    // Only logs; a forced strategy still lets the search move past its chosen
                    // screen.
                    if (forceScreenStrategy) {
                        Log.d(TAG, StringFormatter.builder("forceScreenStrategy failed: screenId").append(screenId).toString());
                    }
                    // Example: screenIndex 3 with three screens adds a fourth and uses it.
                    ensureScreens(screenIndex + 1);
                    screenId = orderedScreens.get(screenIndex);
                    ++screenIndex;
                }
            }

            cellLayout = launcher.getCellLayout(container, screenId);
            StringFormatter.logDebug(StringFormatter.builder("forceScreenStrategy:")
                    .append(forceScreenStrategy)
                    .append(" screenStrategy:")
                    .append(screenStrategy)
                    .append(" container:")
                    .append(container)
                    .append(" announceScreenStrategy:")
                    .append(announceScreenStrategy)
                    .append(" cellLayout:")
                    .append(cellLayout.hashCode())
                    .append(" screenId:")
                    .append(screenId)
                    .append(" orderedScreens:")
                    .append(orderedScreens.size())
                    .append(" screenIndexNext:")
                    , screenIndex, TAG);
        }

        String key() {
            return spaceKey(spanX, spanY);
        }

        /**
         * Example with three full screens and no strategy: screens 0, 1 and 2 are tried, a fourth
         * is added and tried, and if the span still fits nowhere, false is returned.
         */
        boolean findCell(int[] cellXY) {
            while (!cellLayout.findCellForSpan(cellXY, spanX, spanY)) {
                // Once a screen has been added, this cursor never adds another, so each cursor
                // adds at most one run of screens.
                if (extraScreensAdded) return false;
                advance();
            }
            return true;
        }
    }

}
