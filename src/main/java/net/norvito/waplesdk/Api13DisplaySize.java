package net.norvito.waplesdk;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.view.Display;

@TargetApi(13)
class Api13DisplaySize extends DisplaySizeHelper.DisplaySizeStrategy {

	@Override
	void getSize2(Display display, Point outSize) {
		display.getSize(outSize);
	}

	@Override
	void getRealSize2(Display display, Point outSize) {
		display.getSize(outSize);
	}
}
