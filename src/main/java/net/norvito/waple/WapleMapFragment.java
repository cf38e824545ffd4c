/*
 * Puts the map view built by SupportMapFragment inside a MapWrapperView so that touch events can
 * reach a listener. getView still hands back the inner map view rather than the wrapper.
 */
package net.norvito.waple;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * 터치 이벤트를 받기 위해 지도 뷰를 MapWrapperView로 감싸는 프래그먼트
 * */
public class WapleMapFragment extends SupportMapFragment {
	private View mOrigin;
	private MapWrapperView mMapWrapper;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		mOrigin = super.onCreateView(inflater, container, savedInstanceState);
		mMapWrapper = new MapWrapperView(getActivity());
		mMapWrapper.addView(mOrigin);
		return mMapWrapper;
	}

	@Override
	public View getView() {
		return mOrigin;
	}

	/**
	 * Works only after onCreateView has run, since the wrapper is created there.
	 */
	public void setOnTouchListener(final MapWrapperView.OnTouchListener onTouchListener) {
		mMapWrapper.setOnTouchListener(onTouchListener);
	}
}
