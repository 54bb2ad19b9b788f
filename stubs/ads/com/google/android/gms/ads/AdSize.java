/*
 * Stand-in for the ad service's banner size (not the real ad SDK): the anchored adaptive banner is
 * taken as the given width by a fixed 50 dp height.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Ignores the context, which the SDK uses to size the banner for the device.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, 50);
	}


	public int getHeight() {
		return height;
	}

	public int getHeightInPixels(Context context) {
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}
}
