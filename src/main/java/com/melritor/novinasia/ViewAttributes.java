package com.melritor.novinasia;

/**
 * Attribute sets read by the app's custom views.
 */
final class ViewAttributes
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
