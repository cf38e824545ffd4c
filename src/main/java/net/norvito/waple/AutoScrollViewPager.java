/*
 * Turns pages on a timer: startAutoScroll posts the nextPage runnable, which moves one page on,
 * wraps from the last page to the first, and reposts itself after interval until stopAutoScroll
 * removes it. The constructor uses reflection to swap ViewPager's private scroller for one that
 * multiplies every scroll duration by durationFactor. dispatchTouchEvent pauses the timer while a
 * finger is down and resumes it afterwards. The stoppedByTouch flag makes sure only a pause caused
 * by a touch is resumed.
 */
package net.norvito.waple;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that turns to the next page every interval ms between startAutoScroll and
 * stopAutoScroll. A touch pauses it while the finger is down when stopScrollWhenTouch is set; the
 * page turn lasts durationFactor times as long as a normal one.
 */
public class AutoScrollViewPager extends ViewPager {
	private long interval = 1500;
	private double durationFactor = 1.0;
	private boolean stopScrollWhenTouch = true;
	private boolean stoppedByTouch = false;
	private boolean autoScroll = false;

	/**
	 * Reposts itself even with no adapter or a single page, so the timer keeps running and picks
	 * up pages added later; e.g. with 3 pages, current item 2 becomes (2 + 1) % 3 = 0.
	 */
	private final Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1)
				setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
			postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			// ViewPager keeps its page-turn Scroller private; this one stretches each turn.
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(this, new Scroller(context, new DecelerateInterpolator()) {
				@Override
				public void startScroll(int startX, int startY, int dx, int dy, int duration) {
					// durationFactor is read on every call, not at construction, so later setter
					// calls take effect on the next scroll; e.g. a 250 ms settle with factor 4.0
					// lasts 1000 ms.
					super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
				}
			});
		} catch (Exception e) {
			// If the field cannot be found or set, the pager keeps its normal scroller and
			// durationFactor has no effect.
			e.printStackTrace();
		}
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setAutoScrollDurationFactor(double factor) {
		durationFactor = factor;
	}

	public void setStopScrollWhenTouch(boolean stop) {
		stopScrollWhenTouch = stop;
	}

	public void startAutoScroll() {
		autoScroll = true;
		// Removing first keeps a repeated start from queuing a second runnable, which would turn
		// pages twice per interval.
		removeCallbacks(nextPage);
		postDelayed(nextPage, interval);
	}

	public void stopAutoScroll() {
		autoScroll = false;
		removeCallbacks(nextPage);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (stopScrollWhenTouch) {
			int action = ev.getActionMasked();
			// Pauses only while auto scroll is on, so a touch never restarts scrolling that the
			// caller had stopped.
			if (action == MotionEvent.ACTION_DOWN && autoScroll) {
				stoppedByTouch = true;
				stopAutoScroll();
			} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
				stoppedByTouch = false;
				startAutoScroll();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
