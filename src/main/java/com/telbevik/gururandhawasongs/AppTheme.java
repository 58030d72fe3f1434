/*
 * Reads the app's launcher icon resource and its label from the application info the given context
 * carries.
 */
package com.telbevik.gururandhawasongs;

import android.content.Context;

/**
 * The app's own icon and name.
 */
public class AppTheme {

	public static int getIconId(Context context) {
		return context.getApplicationInfo().icon;
	}

	public static String getAppName(Context context, int iconId) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
