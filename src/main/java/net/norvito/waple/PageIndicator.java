/*
 * Marks a ViewPager page-change listener as a page indicator; adds no methods.
 */
package net.norvito.waple;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

}
