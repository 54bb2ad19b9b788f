/*
 * Stand-in for the ad service's banner view (not the real ad SDK, which can't be had here): an
 * empty view of the banner's size that remembers the last request it was given, and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private String adUnitId;
	private AdSize adSize;
	private AdRequest lastRequest;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}


	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}


	public void loadAd(AdRequest request) {
		lastRequest = request;
	}


	/**
	 * Does nothing, where the SDK's AdView pauses, resumes or destroys its ad.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
