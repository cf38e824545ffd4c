package net.norvito.waple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * The floating reload button of the Wi-Fi list: a library floating action button that hides on
 * scrolling down and shows on scrolling up, unless held in place while a reload runs.
 */
public class FloatingActionButton extends com.melnykov.fab.FloatingActionButton {

	private boolean mFixed = false;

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

	/** While true, scrolling neither shows nor hides the button. */
	public void setDistrictShowAndHide(boolean fixed) {
		mFixed = fixed;
	}

	@Override
	public void show(boolean animate) {
		if (!mFixed) super.show(animate);
	}

	@Override
	public void hide(boolean animate) {
		if (!mFixed) super.hide(animate);
	}
}
