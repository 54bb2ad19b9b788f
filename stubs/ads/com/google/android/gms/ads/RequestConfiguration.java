/*
 * Stand-in for the ad service's request settings (not the real ad SDK): the test device ids.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class RequestConfiguration {
	private final List<String> testDeviceIds;

	private RequestConfiguration(List<String> testDeviceIds) {
		this.testDeviceIds = testDeviceIds;
	}


	/**
	 * Sets only test device ids; the SDK's builder also sets content ratings.
	 */
	public static final class Builder {
		private List<String> testDeviceIds = new ArrayList<String>();

		public Builder setTestDeviceIds(List<String> testDeviceIds) {
			this.testDeviceIds = new ArrayList<String>(testDeviceIds);
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration(testDeviceIds);
		}
	}
}
