package com.melritor.novinasia;

import android.content.Context;

/**
 * The app's own icon and name, which stand in for a track when there is nothing else to show.
 */
public final class AppColors
{
	private AppColors()
	{
	}

	public static int getAppIconResId(Context context)
	{
		return context.getApplicationInfo().icon;
	}

	/**
	 * The name of the app whose icon that is.
	 */
	public static String getAppName(Context context, int iconResId)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
