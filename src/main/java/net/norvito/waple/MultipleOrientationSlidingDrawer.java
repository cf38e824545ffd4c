/*
 * Adds nothing to SlidingDrawer; it only passes the context and XML attributes to the superclass,
 * so it can be inflated from layouts.
 */
package net.norvito.waple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The spot drawer of the map tab (android:handle and android:content name its two children).
 */
public class MultipleOrientationSlidingDrawer extends SlidingDrawer {
	public MultipleOrientationSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
