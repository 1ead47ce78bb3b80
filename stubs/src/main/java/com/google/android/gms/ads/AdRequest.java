/*
 * Stand-in for Google Mobile Ads' AdRequest, which no registry reachable here serves: an empty
 * request for the InterstitialAd stand-in. Only the members that FlyBitch calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
