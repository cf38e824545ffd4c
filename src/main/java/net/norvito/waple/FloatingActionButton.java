/*
 * Extends the library button: attachToListView forwards the library's scroll callbacks to the
 * caller's listener. hide is skipped while setDistrictShowAndHide(true) is in force, so scrolling
 * cannot hide the button then.
 */
package net.norvito.waple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * The Wi-Fi list's reload button: hides on scrolling the list, except while it is told to stay.
 */
public class FloatingActionButton extends com.melnykov.fab.FloatingActionButton {
	private boolean mbDistrict = false;

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachToListView(AbsListView listView, final ScrollDirectionListener listener) {
		super.attachToListView(listView, new com.melnykov.fab.ScrollDirectionListener() {
			@Override
			public void onScrollDown() {
				listener.onScrollDown();
			}

			@Override
			public void onScrollUp() {
				listener.onScrollUp();
			}
		});
	}

	/** true keeps the button shown (while a scan runs). */
	public void setDistrictShowAndHide(boolean bDistrict) {
		mbDistrict = bDistrict;
	}

	@Override
	public void hide(boolean animate) {
		// Every hide, animated or not, is ignored while mbDistrict is true; showing is not
		// affected.
		if (!mbDistrict) {
			super.hide(animate);
		}
	}
}
