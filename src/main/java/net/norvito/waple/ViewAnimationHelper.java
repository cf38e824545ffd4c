/*
 * Sets a view's vertical offset and alpha through a weak reference. On API 11 and above it uses
 * View properties. Below that, it collects zero-length animations in a list, and commitAnimations
 * applies them together; subclasses supply the older offset step. Once the view is
 * garbage-collected, every call does nothing.
 */
package net.norvito.waple;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public abstract class ViewAnimationHelper {
	/**
	 * Evaluated once when the class loads.
	 */
	public static boolean isAPI11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	protected int offset = 0;
	protected List<Animation> animations = new ArrayList<Animation>();
	protected WeakReference<View> viewRef;

	public ViewAnimationHelper(View view) {
		viewRef = new WeakReference<View>(view);
	}
	
	/**
	 * True only when both views are non-null and the held view equals the given one.
	 */
	public boolean is(View view) {
		return view != null && viewRef != null
				&& viewRef.get() != null && viewRef.get().equals(view);
	}
	/**
	 *
	 * @param offset 오프셋값. 위치를 변경시키기 위해 사용
	 */
	public void setOffset(float offset) {
		View view = viewRef.get();
		if (view != null)
			if (isAPI11)
				view.setTranslationY(offset);
			else
				applyOffsetLegacy(view, offset);
	}

	/**
	 *
	 * 투명도 조절 ( 0.0:투명,1.0:기본)
	 */
	public void setAlpha(float alpha) {
		View view = viewRef.get();
		if (view != null)
			if (isAPI11)
				view.setAlpha(alpha);
			else
				setAlphaLegacy(view, alpha);
	}
	
	/**
	 * Synchronized together with commitAnimations, so the list is not changed while it is being
	 * applied.
	 */
	protected synchronized void addAnimation(Animation ani) {
		animations.add(ani);
	}

	protected abstract void applyOffsetLegacy(View view, float offset);
	/**
	 * A zero-length animation from alpha to the same alpha; it takes effect only after
	 * commitAnimations.
	 */
	protected void setAlphaLegacy(View view, float alpha) {
		addAnimation(new AlphaAnimation(alpha, alpha));
	}
	
	/**
	 * Duration 0 with fillAfter makes the set jump to its end values and keep them; for example,
	 * AlphaAnimation(0.5, 0.5) leaves the view at half opacity. The list is cleared only when the
	 * view still exists.
	 */
	protected synchronized void commitAnimations() {
		View view = viewRef.get();
		if (view != null) {
			AnimationSet set = new AnimationSet(true);
			for(Animation animation : animations) 
				if (animation != null)
					set.addAnimation(animation);
			set.setDuration(0);
			set.setFillAfter(true);
			view.setAnimation(set);
			set.start();
			animations.clear();
		}
	}
	
	/**
	 * Swaps the target view; animations collected for the old view stay queued and apply to this
	 * one on the next commit.
	 */
	public void setView(View view) {
		viewRef = new WeakReference<View>(view);
	}

}
