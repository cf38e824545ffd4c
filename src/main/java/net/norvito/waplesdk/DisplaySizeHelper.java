/*
 * Chooses one display-size strategy per process from the running SDK level and forwards every size
 * query to it, so callers never check versions themselves.
 */
package net.norvito.waplesdk;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

// This is for OS version compatibility

class DisplaySizeHelper {

	/**
	 * Set once by the static initializer and never changed afterwards. Only the API 17 strategy
	 * can report a real size that differs from the usable size.
	 */
	private static DisplaySizeStrategy strategy;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			strategy = new Api17DisplaySize();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			strategy = new Api13DisplaySize();
		} else {
			strategy = new LegacyDisplaySize();
		}
	}

	public static void getSize(Display display, Point outSize) {
		strategy.getSize(display, outSize);
	}

	public static void getRealSize(Display display, Point outSize) {
		strategy.getRealSize(display, outSize);
	}

	/**
	 * Scales the full display width by a fraction, truncated toward zero. For example, 1080 px
	 * with 0.5f gives 540, so 50f would give 54000. A null Float throws NullPointerException when
	 * it is unboxed.
	 */
	public static int getWidthFromPercentage(Activity aActivity, Float aPercentage) {
		Display   display   = aActivity.getWindowManager().getDefaultDisplay();
		Point     size      = new Point();

		getRealSize(display, size);

		return (int)(size.x * aPercentage);
	}

	abstract static class DisplaySizeStrategy {
		abstract void getSize(Display display, Point outSize);
		abstract void getRealSize(Display display, Point outSize);
	}
}
