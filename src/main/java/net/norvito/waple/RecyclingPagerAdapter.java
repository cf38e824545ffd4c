package net.norvito.waple;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter whose pages are plain views, reused through ViewRecycler between destroyItem and
 * instantiateItem.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final ViewRecycler recycler;

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    RecyclingPagerAdapter(ViewRecycler recycler) {
        this.recycler = recycler;

        // getViewTypeCount runs during construction, before subclass fields are initialised, so
        // overrides must return a constant. A result below 1 throws.
        recycler.setViewTypeCount(getViewTypeCount());
    }

    @Override
    public final boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == o;
    }

    @Override
    public void notifyDataSetChanged() {
        // Active views are scrapped before the pager is told to refresh.
        recycler.scrapActiveViews();
        super.notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final int viewType = getItemViewType(position);
        View view = null;
        // Type -1 bypasses the pool, so getView gets a null convertView and must build the view.
        if (viewType != -1) {
            view = recycler.getScrapView(position, viewType);
        }
        view = getView(position, view, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        final View view = (View) object;
        // The view is removed from its container before pooling, since a view that still has a
        // parent cannot be added to another.
        container.removeView(view);
        // The type is read for the position at destroy time. It must match what instantiateItem
        // saw, or the view lands in another type's pool.
        final int viewType = getItemViewType(position);
        if (viewType != -1) {
            recycler.addScrapView(view, position, viewType);
        }
    }

    /**
     * Override this method to return the number of types of Views that will
     * be recycled by this adapter.
     * <p>
     * <p>Will return 1 by default.</p>
     *
     * @return number of types for recycling views
     */
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Override this method to return the view type to recycle for the passed
     * position. Return -1 for a view that should not be recycled.
     * <p>
     * <p>By default, returns 0</p>
     *
     * @return -1 or the view type
     */
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Get the view for the specified position.
     *
     * @param position    the position to return a view for
     * @param convertView a view that was previously returned by this method, or null if a new one
     *                    should be created
     * @param container   the parent of the view
     * @return the view for the position
     */
    public abstract View getView(int position, View convertView, ViewGroup container);
}
