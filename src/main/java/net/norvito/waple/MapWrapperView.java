/*
 * Passes every touch event to the listener before normal dispatch, so the listener also sees
 * events the map consumes. The listener cannot block them, since the result always comes from the
 * superclass.
 */
package net.norvito.waple;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the map view and tells its listener of every touch before the map gets it.
 */
public class MapWrapperView extends FrameLayout {
	public interface OnTouchListener {
		void onTouch(MotionEvent motionEvent);
	}

	private OnTouchListener mListener;

	public MapWrapperView(Context context) {
		super(context);
	}

	/**
	 * Takes the nested interface, not View.OnTouchListener, so this is an overload beside the
	 * inherited setter.
	 */
	public void setOnTouchListener(OnTouchListener listener) {
		mListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mListener != null) {
			mListener.onTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
