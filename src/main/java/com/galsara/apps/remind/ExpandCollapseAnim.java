/*
 * Animates a view's layout height linearly from a start value to a target value, setting the
 * height and requesting a layout on every frame. willChangeBounds returns true to report that the
 * animation changes the view's size.
 */
package com.galsara.apps.remind;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnim extends Animation {
	private View mView;
	private int mStartHeight;
	private int mTargetHeight;
	
	public ExpandCollapseAnim(View view, int startHeight, int targetHeight) {
		mView = view;
		mStartHeight = startHeight;
		mTargetHeight = targetHeight;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: start 0, target 200 and interpolatedTime 0.25 give a height of 50. A target
		// below the start shrinks the view.
		mView.getLayoutParams().height = mStartHeight + (int)((mTargetHeight - mStartHeight) * interpolatedTime);
		mView.requestLayout();
		super.applyTransformation(interpolatedTime, t);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

}
