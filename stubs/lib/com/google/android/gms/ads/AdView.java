/*
 * Stand-in for Google Mobile Ads (Google Play services), which no registry serves as a plain jar:
 * it lets the app's ad code run, and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner slot usable in a layout; it stays empty. */
public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
