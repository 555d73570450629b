/*
 * Stand-in for Google Mobile Ads (Google Play services), which no registry serves as a plain jar:
 * it lets the app's ad code run, and no ad ever loads.
 */
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
