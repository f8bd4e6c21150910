package com.melritor.novinasia;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id that the attribute names, or 0 when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}

	public static Context themedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour, which controls on its background use.
	 */
	public static int resolveActiveColor(Context context)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
		return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
	}

	/**
	 * The active colour at half its opacity, for controls that are off.
	 */
	public static int resolveInactiveColor(Context context, int activeColor)
	{
		return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
