package com.melritor.novinasia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network behind the screens' banners: there is no ad network here, so it
 * shows no ad and leaves the banner container empty.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Forgets the banners shown so far.
	 */
	public static void reset()
	{
	}

	/**
	 * Would load a banner into the container, which may be null.
	 */
	public static void loadBanner(Activity activity, LinearLayout container)
	{
	}
}
