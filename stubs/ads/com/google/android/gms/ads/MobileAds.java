/*
 * Stand-in for the ad service's entry point (not the real ad SDK): it only keeps the request
 * settings and whether it was started.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
	private static boolean initialized;

	private MobileAds() {
	}

	/**
	 * Ignores the context and starts nothing, unlike the SDK's initialization.
	 */
	public static void initialize(Context context) {
		initialized = true;
	}


	public static void setRequestConfiguration(RequestConfiguration configuration) {
		requestConfiguration = configuration;
	}

}
