/*
 * Gives the app's display name, from its label resource or from the label the package manager
 * reports.
 */
package com.fenvanix.mississippiusa;

import android.content.Context;

/**
 * The app's name, for texts that speak of the app.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	public static int getAppNameResId(Context context)
	{
		// labelRes is 0 when the manifest label is a literal string; getAppName then falls back to
		// the package manager.
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId)
	{
		return nameResId > 0 ? context.getString(nameResId)
			: context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
