package com.bridefen.mobilelegend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to the drawable's aspect ratio within the space it is given. That space can be
 * capped further by a fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	@SuppressWarnings("unused")
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit set: bit 1 adjusts width, bit 2 adjusts height, and a
		// value of 3 adjusts both.
		adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// A value of -1 means there is no target ancestor, and the capping step below is skipped.
		targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingPlusH = getPaddingLeft() + getPaddingRight();
		int paddingPlusV = getPaddingTop() + getPaddingBottom();

		// Container's usable space.
		double availableWidth = widthSize - paddingPlusH;
		double availableHeight = heightSize - paddingPlusV;
		
		// Shrink available dimensions according to target's dimensions
		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View targetView = null;
			ViewParent parent = getParent();
			// Walks up until the first ancestor with the target id is found or the parent is null
			// or no view (the root of an attached hierarchy).
			while (parent instanceof View && targetView == null) {
				if (((View) parent).getId() == targetViewId) {
					targetView = (View) parent;
				} else {
					parent = parent.getParent();
				}
			}
			if (targetView != null) {							
				ViewGroup.LayoutParams params = targetView.getLayoutParams();
				if (params != null) {
					// A fixed layout width wins over the measured width. Example: width 400 px,
					// widthRatio 0.5 and padding 20 give 180.
					double targetWidth = (params.width > 0 ? params.width : targetView.getMeasuredWidth()) * widthRatio - paddingPlusH;
					double targetHeight = (params.height > 0 ? params.height : targetView.getMeasuredHeight()) * heightRatio - paddingPlusV;
					// The cap only ever shrinks the available space and never grows it.
					if (targetWidth > 0 && availableWidth > targetWidth) availableWidth = targetWidth;
					if (targetHeight > 0 && availableHeight > targetHeight) availableHeight = targetHeight;
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// Make sure we don't get - or + infinity by dividing by zero
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale keeps both sides inside the bounds. Example: 300x300
					// available and a 200x100 drawable give min(1.5, 3) = 1.5, so 300x150 plus
					// padding.
					double scale = Math.min(Math.abs(availableWidth/drawableWidth), Math.abs(availableHeight/drawableHeight));
					widthSize = (int) (drawableWidth * scale + 0.5) + paddingPlusH;
					heightSize = (int) (drawableHeight * scale + 0.5) + paddingPlusV;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else {
					// Use the default onMeasure
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double drawableWidth = drawable.getIntrinsicWidth();
				// Make sure we don't get - or + infinity by dividing by zero
				if (drawableWidth > 0) {
					// Width stays as measured and height follows the ratio. Example: width 300 and
					// a 200x100 drawable give 150 plus padding.
					heightSize = (int) (0.5 + availableWidth * drawable.getIntrinsicHeight() / drawableWidth) + paddingPlusV;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else {
					// Use the default onMeasure
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double drawableHeight = drawable.getIntrinsicHeight();
				// Make sure we don't get - or + infinity by dividing by zero
				if (drawableHeight > 0) {
					widthSize = (int) (0.5 + availableHeight * drawable.getIntrinsicWidth() / drawableHeight) + paddingPlusH;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// Use the default onMeasure
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Use the default onMeasure
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Use the default onMeasure
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
