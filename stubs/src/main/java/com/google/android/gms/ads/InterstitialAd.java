/*
 * Stand-in for Google Mobile Ads' InterstitialAd, which no registry reachable here serves. An ad
 * service is not rebuilt: there is no ad network, so nothing ever loads and isLoaded() is false.
 * Only the members that FlyBitch calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** No ad network here: the request is dropped and no ad loads. */
	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	/** Never reached while no ad loads. */
	public void show() {
	}
}
