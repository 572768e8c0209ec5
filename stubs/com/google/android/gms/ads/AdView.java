/*
 * Stand-in for the ad library's banner view (an ad service is not rebuilt here): an empty view of
 * the banner's size that takes the calls of HomeActivity, fetches nothing and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize size;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		this.size = size;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		if (size == null)
			setMeasuredDimension(0, 0);
		else
			setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}

	public void setAdUnitId(String id) {
	}

	/**
	 * Fetches and shows nothing here, unlike the ad library's AdView, which requests and displays
	 * an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
