/*
 * Persists whether the permission dialog was shown, under the key "Permission" in the default
 * SharedPreferences. It reads false until it is set.
 */
package com.fenteno.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySharePrefrences {

	public static boolean isPermissionDialogShown(Context ctx){
		return getPrefs(ctx).getBoolean("Permission", false);
	}

	public static void setPermissionDialogShown(Context ctx,boolean value){
		// commit writes synchronously; its success result is not returned.
		getPrefs(ctx).edit().putBoolean("Permission",value).commit();
	}

	private static SharedPreferences getPrefs(Context ctx){
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
}
