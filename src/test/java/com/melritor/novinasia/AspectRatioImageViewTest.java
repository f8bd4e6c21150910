/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each test builds the view from an
 * attribute set, gives it a drawable with a fixed intrinsic size as its aspect ratio, measures it
 * with exact specs and checks the resulting size. The cases cover matching the width alone,
 * matching both dimensions under a reference ancestor's share, and a reference id that no ancestor
 * carries.
 */
package com.melritor.novinasia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * A drawable with no content but an intrinsic size, so its ratio is the only shape the view
	 * can follow. A size of 100x50 is a 2:1 ratio.
	 */
	private static ShapeDrawable drawable(int width, int height)
	{
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(width);
		d.setIntrinsicHeight(height);
		return d;
	}

	private static int exactly(int size)
	{
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void matchingTheWidthGivesTheDrawablesHeight()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.dimensionMatch, "width").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(drawable(100, 50));
		// Width is matched to the exact 300, and the height comes from the 2:1 ratio: 300 / 2 =
		// 150. The exact 1000 given for the height is not kept.
		view.measure(exactly(300), exactly(1000));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void matchingBothFitsInsideTheReferenceAncestorsShare()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout parent = new FrameLayout(activity);
		// The id matches the "@android:id/text1" reference below, and the layout params fix the
		// parent at 400x400.
		parent.setId(android.R.id.text1);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dimensionMatch, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.referenceView, "@android:id/text1")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		parent.addView(view);
		view.setImageDrawable(drawable(100, 50));
		view.measure(exactly(300), exactly(300));
		// The ancestor caps the width at 400 * 0.5 = 200; the drawable's 2:1 ratio gives 200x100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void aReferenceIdThatNoAncestorHasLeavesTheDrawablesRatio()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dimensionMatch, "width")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.referenceView, "@android:id/text1")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// In a window, the search for the id ends at the window's root.
		activity.setContentView(view);
		view.setImageDrawable(drawable(100, 50));
		// No ancestor carries text1, so the 0.5 ratio does not cap the width, and the result is
		// the first test's 300x150.
		view.measure(exactly(300), exactly(1000));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
