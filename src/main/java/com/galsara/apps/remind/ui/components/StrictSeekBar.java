/*
 * A SeekBar that ignores drags which do not begin on the thumb. A down event is passed on only
 * when it lands inside the thumb zone, and all other events go straight to the base class. Both
 * touch entry points apply the same check.
 */
package com.galsara.apps.remind.ui.components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

public class StrictSeekBar extends SeekBarCompat {
    private static final int PADDING_DIP = 16;
    private int mPadding;

    public StrictSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 16 dip to pixels, for example 32 px at density 2.0.
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DIP, context.getResources().getDisplayMetrics());
    }

    public StrictSeekBar(Context context) {
        super(context);
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DIP, context.getResources().getDisplayMetrics());
    }

    // Only touches starting on the thumb are accepted
    private boolean thumbHit(float x, float y) {
        // Estimates the thumb's left edge: width 500, height 50, max 100, progress 50 gives 225,
        // so x from 225 to 225 plus twice the padding is accepted.
        float px = getProgress() * ((float)(getWidth() - getHeight()) / getMax());
        return x >= px && x <= px + mPadding * 2 && y <= getHeight() && y >= 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
	    // Since && short-circuits, a rejected down event never reaches super.onTouch.
	    return event.getAction()==MotionEvent.ACTION_DOWN ?
			    thumbHit(event.getX(), event.getY()) && super.onTouch(v,event) :
			    super.onTouch(v,event);
    }

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		return event.getAction()==MotionEvent.ACTION_DOWN ?
		thumbHit(event.getX(), event.getY()) && super.onTouchEvent(event) : super.onTouchEvent(event);
	}
}
