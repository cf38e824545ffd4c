/*
 * Display size strategy chosen on API 17 and later: getSize reports the area available to the app,
 * while getRealSize reports the full physical display, including system decorations.
 */
package net.norvito.waplesdk;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class Api17DisplaySize extends DisplaySizeHelper.DisplaySizeStrategy {

	@Override
	void getSize(Display display, Point outSize) {
		display.getSize(outSize);
	}

	@Override
	void getRealSize(Display display, Point outSize) {
		display.getRealSize(outSize);
	}
}
