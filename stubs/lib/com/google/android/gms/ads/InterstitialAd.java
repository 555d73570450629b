/*
 * Stand-in for Google Mobile Ads (Google Play services), which no registry serves as a plain jar:
 * it lets the app's ad code run, and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never loads, so isLoaded stays false and show does nothing. */
public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
