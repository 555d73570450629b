/*
 * Sets the height of the frmAdContainer frame from the screen size class. It is 90 dp on large or
 * xlarge screens as judged by AdsSet, and 50 dp otherwise. The dp value is converted to pixels
 * with the display density, so at density 1.5 that is 135 or 75 px.
 */
package com.fenteno.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenteno.anyac.R;

public class ADI {

	public static void adjustAdContainer(Activity activity){
		DisplayMetrics dismetrics=new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dismetrics);

		AdsSet util=new AdsSet();
		FrameLayout flayout=(FrameLayout)activity.findViewById(R.id.frmAdContainer);
		// The container's layout params must be MarginLayoutParams, or this cast throws.
		ViewGroup.MarginLayoutParams sParams = (ViewGroup.MarginLayoutParams) flayout.getLayoutParams(); 
		if(util.isLargeScreen(activity)){
			float px=90*dismetrics.density;
			sParams.height=(int) px;
		}else{
			float px=50*dismetrics.density;
			sParams.height=(int) px;
		}
	}
}
