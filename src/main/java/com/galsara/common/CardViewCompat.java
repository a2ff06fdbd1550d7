/*
 * Keeps a CardView's background color on screen on devices older than API 17 by painting it again
 * after the normal draw. The color is read once from the CardView style attributes in the
 * constructors that take attributes, and it is updated by setCardBackgroundColor. onDraw then
 * fills the background's bounds, minus its padding and inset sideways by the corner radius, with
 * that color. With the Context-only constructor the color stays 0 until the setter is called.
 */
package com.galsara.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.cardview.R;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public class CardViewCompat extends CardView {
    private int mBackgroundColor;
    /**
     * Reused by onDraw on each frame so that drawing allocates no new objects.
     */
    private Rect mTempRect = new Rect();
    private Rect mTempPadding = new Rect();
    private Paint mTempPaint = new Paint();

    public CardViewCompat(Context context) {
        super(context);
    }

    public CardViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadFromAttrs(attrs, 0);
    }

    public CardViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        loadFromAttrs(attrs, defStyleAttr);
    }

    private void loadFromAttrs(AttributeSet attrs, int defStyleAttr) {
        // The app's CardView_Light style supplies values that neither the XML attributes nor the
        // theme set.
        TypedArray typedArray = getContext().obtainStyledAttributes(
            attrs,
            R.styleable.CardView,
            defStyleAttr,
            com.galsara.apps.remind.R.style.CardView_Light);

        // An absent cardBackgroundColor leaves 0, which is fully transparent.
        mBackgroundColor = typedArray.getColor(R.styleable.CardView_cardBackgroundColor, 0);

        typedArray.recycle();
    }

    @Override
    public void setCardBackgroundColor(int color) {
        // Stored before the super call so the next onDraw paints the new color.
        mBackgroundColor = color;

        super.setCardBackgroundColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Drawable background = getBackground();
            if (background != null) {
                background.getPadding(mTempPadding);

                mTempRect.set(background.getBounds());
                mTempRect.top += mTempPadding.top;
                mTempRect.left += mTempPadding.left;
                mTempRect.bottom -= mTempPadding.bottom;
                mTempRect.right -= mTempPadding.right;
                // Example: bounds 0,0,200,100 with padding 10 on each side and radius 8 give
                // 10,10,190,90, which the inset turns into 18,10,182,90.
                mTempRect.inset((int) getRadius(), 0);

                mTempPaint.setColor(mBackgroundColor);
                canvas.drawRect(mTempRect, mTempPaint);
            }
        }
    }
}
