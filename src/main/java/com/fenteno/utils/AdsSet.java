/*
 * Tells whether the activity's screen is in the large or xlarge size class.
 */
package com.fenteno.utils;

import android.app.Activity;
import android.content.res.Configuration;

public class AdsSet {
	/**
	 * Package-private, so only classes in com.fenteno.utils such as ADI can call it. It masks
	 * screenLayout down to its size bits and compares them with each size constant. The result is
	 * true only for LARGE or XLARGE. Small, normal and undefined sizes keep the initial false.
	 */
	boolean isLargeScreen(Activity activity){
		boolean status=false;

		if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			status=false;
		}
		else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			status=false;
		}
		else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			// on a tablet
			status=true;
		}
		else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			// on a tablet
			status=true;
		}
		return status;
	}
}
