/*
 * Adds nothing to ViewPager.OnPageChangeListener; it only names that interface in this package.
 */
package net.norvito.waple;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener
{
}
