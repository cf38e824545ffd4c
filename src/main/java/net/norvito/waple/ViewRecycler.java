/*
 * Keeps detached pager views for reuse, grouped by view type and keyed by the position they were
 * removed from. setViewTypeCount must run first, since it creates one SparseArray pile per type
 * that the get and add calls use. getScrapView prefers a view saved for the same position and
 * otherwise takes any view of that type. scrapActiveViews moves views from the active arrays into
 * the piles and then trims each pile to at most the active array's length.
 */
package net.norvito.waple;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class ViewRecycler {

    /**
     * Parallel arrays: activeViewTypes[i] is the type of activeViews[i], set to -1 once the slot
     * is emptied.
     */
    private View [] activeViews = new View[0];
    private int[] activeViewTypes = new int[0];

    private SparseArray<View>[] typedScrapViews;

    private int viewTypeCount;

    /**
     * Same object as typedScrapViews[0], used directly when there is only one type.
     */
    private SparseArray<View> defaultScrapViews;

    public ViewRecycler() {

    }

    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        //noinspection unchecked
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        defaultScrapViews = scrapViews[0];
        typedScrapViews = scrapViews;
    }

    /**
     * With one type, viewType is ignored; with several, an out-of-range type returns null and
     * removes nothing.
     */
    View getScrapView(int position, int viewType) {
        if (viewTypeCount == 1) {
            return retrieveFromScrap(defaultScrapViews, position);
        } else if (viewType >= 0 && viewType < typedScrapViews.length) {
            return retrieveFromScrap(typedScrapViews[viewType], position);
        }
        return null;
    }

    void addScrapView(View scrap, int position, int viewType) {
        if (viewTypeCount == 1) {
            defaultScrapViews.put(position, scrap);
        } else {
            typedScrapViews[viewType].put(position, scrap);
        }

        // setAccessibilityDelegate exists from API 14 on; clearing it keeps a delegate set for the
        // old position off the reused view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrap.setAccessibilityDelegate(null);
        }
    }

    void scrapActiveViews() {
        final View[] activeViewArray = activeViews;
        final int[] activeViewTypesArray =
                activeViewTypes;
        final boolean multipleScraps = viewTypeCount > 1;
        SparseArray<View> scrapViews = defaultScrapViews;

        // Slot index i becomes the scrap key, so each view is kept under its former index.
        for (int i = activeViewArray.length - 1; i >= 0; i--) {
            final View victim = activeViewArray[i];
            if (victim != null) {
                final int whichScrap = activeViewTypesArray[i];

                activeViewArray[i] = null;
                activeViewTypesArray[i] = -1;

                // Negative types are cleared from the active arrays without being kept.
                if (!shouldRecycleViewType(whichScrap)) {
                    // Discard non-recyclable views
                    continue;
                }

                // With one type, every view goes to the default pile.
                if (multipleScraps) {
                    scrapViews = typedScrapViews[whichScrap];
                }
                scrapViews.put(i, victim);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    victim.setAccessibilityDelegate(null);
                }
            }
        }

        pruneScrapViews();
    }

    /**
     * Makes sure that the size of scrapHeap is no bigger than the number of views we
     * store. Else we could have unbounded growth of our scrap heap.
     */
    private void pruneScrapViews() {
        final int maxViews = activeViews.length;
        final int viewTypeCount = this.viewTypeCount;
        final SparseArray<View>[] scrapViews = typedScrapViews;

        for (int i = 0; i < viewTypeCount; ++i) {
            final SparseArray<View> scrapPile = scrapViews[i];
            int size = scrapPile.size();
            // Removes from the highest key down: a pile of 5 with maxViews 3 has extras 2 and
            // loses the entries at indexes 4 and 3; zero or negative extras removes nothing.
            final int extras = size - maxViews;
            size--;
            for (int j = 0; j < extras; j++) {
                scrapPile.remove(scrapPile.keyAt(size--));
            }
        }
    }

    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        final int size = scrapViews.size();
        if (size > 0) {
            // See if we still have a view for this position or ID...
            for (int i = 0; i < size; i++) {
                final int fromPosition = scrapViews.keyAt(i);
                final View view = scrapViews.get(fromPosition);
                // Keys are sorted ascending; with keys 2, 5 and 7, a request for 5 returns that
                // view, and a request for 3 returns the view under 7, the last entry.
                if (fromPosition == position) {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }
            final int index = size - 1;
            final View r = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return r;
        } else {
            return null;
        }
    }

    /**
     * Overriding this changes which types scrapActiveViews keeps; by default only negative types
     * are discarded.
     */
    protected boolean shouldRecycleViewType(int viewType) {
        return viewType >= 0;
    }
}
