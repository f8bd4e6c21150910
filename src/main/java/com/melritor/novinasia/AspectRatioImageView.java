/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, fitting the width, the height or both
 * to the space the parent offers. The constructor reads the flags, the reference ancestor id and
 * the two ratios from styled attributes once. onMeasure first subtracts padding, may cap the space
 * at a fraction of a named ancestor's size, and then scales the drawable's intrinsic size into
 * that space. Whatever it cannot size, such as no drawable or unknown intrinsic size, it passes to
 * ImageView unchanged.
 */
package com.melritor.novinasia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * When both match flags are set, the drawable is fitted inside the box; when only one is set,
	 * that side is kept and the other is derived from it.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * -1 means no ancestor caps the size.
	 */
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Attribute indices: 0 holds the match bit flags, 1 the height ratio, 2 the ancestor id
		// and 3 the width ratio.
		TypedArray tarr = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
		// "match" flags: bit 0 matches the width, bit 1 matches the height
		this.matchWidth = (tarr.getInt(0, 0) & 0x01) == 0x01;
		this.matchHeight = (tarr.getInt(0, 0) & 0x02) == 0x02;
		this.referenceViewId = tarr.getResourceId(2, -1);
		this.widthRatio = tarr.getFloat(3, 1.0f);
		this.heightRatio = tarr.getFloat(1, 1.0f);
		// Recycled only after every value has been copied into the final fields.
		tarr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int padding_h = this.getPaddingLeft() + this.getPaddingRight();
		int padding_v = this.getPaddingTop() + this.getPaddingBottom();
		// Space left for the drawable once padding is removed.
		double width = (double)widthSize - padding_h;
		double height = (double)heightSize - padding_v;
		
		// The ancestor is looked up only when a ratio differs from 1.
		if (this.referenceViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
		{
			// find Ancestor view; the walk ends at the window's root, whose parent is no View:
			ViewParent ancestor = getParent();
			while (ancestor instanceof View)
			{
				View parent = (View)ancestor;
				if (parent.getId() == this.referenceViewId)
				{
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null)
					{
						// An explicit positive layout size wins over the measured size. For
						// example, a layout width of 400, a ratio of 0.5 and padding of 20 give
						// 180.
						double refWidth = ((parentParams.width > 0) ? parentParams.width : parent.getMeasuredWidth()) * this.widthRatio - padding_h;
						double refHeight = ((parentParams.height > 0) ? parentParams.height : parent.getMeasuredHeight()) * this.heightRatio - padding_v;
						// can't be bigger
						if (refWidth > 0 && width > refWidth)
							width = refWidth;
						if (refHeight > 0 && height > refHeight)
							height = refHeight;
					}
					// The walk stops at the first ancestor with the id, even when it has no layout
					// params.
					break;
				}
				ancestor = parent.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d != null)
		{
			if (this.matchWidth && this.matchHeight)
			{
				double drawableWidth = (double)d.getIntrinsicWidth();
				double drawableHeight = (double)d.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0)
				{
					// The smaller scale fits both sides. For example, a 300x300 space and a
					// 200x100 drawable give min(1.5, 3) = 1.5, so the result is 300x150 plus
					// padding.
					double ratio = Math.min(Math.abs(width / drawableWidth), Math.abs(height / drawableHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					widthSize = (int)(ratio * drawableWidth + 0.5) + padding_h;
					heightSize = (int)(ratio * drawableHeight + 0.5) + padding_v;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// let system handle it
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.matchWidth)
			{
				double drawableWidth = (double)d.getIntrinsicWidth();
				if (drawableWidth > 0)
				{
					double drawableHeight = (double)d.getIntrinsicHeight();
					// The width spec is passed through unchanged and only the height is forced.
					// For example, a width of 300 and a 200x100 drawable give a height of 150 plus
					// vertical padding.
					heightSize = (int)(width * drawableHeight / drawableWidth + 0.5) + padding_v;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// let system handle it
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.matchHeight)
			{
				double drawableHeight = (double)d.getIntrinsicHeight();
				if (drawableHeight > 0)
				{
					double drawableWidth = (double)d.getIntrinsicWidth();
					// This is the mirror of the width case: the height spec is kept and the width
					// is derived as height times drawable width over drawable height.
					widthSize = (int)(height * drawableWidth / drawableHeight + 0.5) + padding_h;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else
				{
					// let system handle it
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// let system handle it
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			// let system handle it
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
