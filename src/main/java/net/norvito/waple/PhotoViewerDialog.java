/*
 * Builds a ViewPager as the whole content of a black full-screen dialog, with one ImageView per
 * URL loaded through Glide behind a placeholder. The title is set once for the starting position
 * and again on each page selection.
 */
package net.norvito.waple;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Full-screen photo viewer: one page per URL, opened at the tapped photo; the title reads the
 * name and the page, e.g. "Cafe 2/5".
 */
public class PhotoViewerDialog extends Dialog {

	public PhotoViewerDialog(final Context context, final ArrayList<String> urls, int position, final String title) {
		super(context, android.R.style.Theme_Black);
		ViewPager pager = new ViewPager(context);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View v, Object obj) {
				// instantiateItem returns the view itself as the page key, so identity is the
				// test.
				return v == obj;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView view = new ImageView(context);
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Glide.with(context).load(urls.get(position)).placeholder(R.drawable.shop_image_loading_detail1).into(view);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Drops pages the pager no longer keeps, so only those near the current one hold
				// images.
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Counts from 1; e.g. position 0 of 3 URLs gives the title followed by " 1/3".
				setTitle(title + " " + (position + 1) + "/" + urls.size());
			}
		});
		// Selecting the page that is already current (0) fires no page-selected event, so the
		// title is also set directly below.
		pager.setCurrentItem(position);
		setTitle(title + " " + (position + 1) + "/" + urls.size());
		setContentView(pager);
	}
}
