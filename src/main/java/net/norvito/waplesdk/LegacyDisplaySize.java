/*
 * Fallback strategy below API 13 that reads width and height from the deprecated Display getters;
 * both methods report the same usable size.
 */
package net.norvito.waplesdk;

import android.graphics.Point;
import android.view.Display;

class LegacyDisplaySize extends DisplaySizeHelper.DisplaySizeStrategy {

	@Override
	@SuppressWarnings("deprecation")
	void getSize(Display display, Point outSize) {
		outSize.x = display.getWidth();
		outSize.y = display.getHeight();
	}

	@Override
	@SuppressWarnings("deprecation")
	void getRealSize(Display display, Point outSize) {
		outSize.x = display.getWidth();
		outSize.y = display.getHeight();
	}
}
