/*
 * Gives ViewPager pages a parallax effect by shifting one child view by a fraction of its width,
 * and shrinks every page that is not exactly centred by the border.
 */
package net.norvito.waple;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {
	// transform할 view의 Id.
	private int targetViewId;

	// view의 작은화면으로 만들기
	private int border = 0;
	private float speed = 0.2f;

	public ParallaxPageTransformer(int viewId){
		targetViewId = viewId;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void transformPage(View page, float position) {

		// Acts only above API 11; at API 11 and below, pages are left untouched.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB ) return;

		View target = page.findViewById(targetViewId);

		// Only pages partly on screen (strictly between -1 and 1) are changed. For example, a
		// width of 400, position 0.5 and speed 0.2 shift the target by -40.
		if ( target!=null && position>-1 && position < 1 )
		{
			// target의 화면나타나기 보여주기를 1페이지 넘어갈때마다 speed 값으로 조절하기.
			target.setTranslationX(-((target.getWidth()*position )*speed));

			// With border 40 and a page width of 400 the scale is 0.9; with the default border 0
			// it is 1.
			float scale = (page.getWidth()-border) / (float) page.getWidth() ;

			if(position == 0) {
				page.setScaleX(1);
				page.setScaleY(1);
			} else {
				page.setScaleX(scale);
				page.setScaleY(scale);
			}
		}
	}

	public void setBorder(int border)
	{
		this.border = border;
	}

	public void setSpeed(float speed){
		this.speed = speed;
	}
}
