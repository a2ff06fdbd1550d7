package com.galsara.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a solid divider line between the rows of a vertical list, none after the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * One Paint is reused for every row and every frame.
     */
    private final Paint mPaint = new Paint();
    private final int mHeight;
    private final int mPaddingLeft;

    /**
     * @param color Divider color
     * @param height Divider height in pixels
     * @param paddingLeft Left inset of the divider in pixels, from the list's own left padding
     * @param context Not needed for drawing; the sizes are already in pixels
     */
    public DividerItemDecoration(int color, int height, int paddingLeft, Context context) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        mHeight = height;
        mPaddingLeft = paddingLeft;
    }

    /**
     * Every row reserves the divider height below it, the last one too, so the space stays
     * right when rows are reordered without being rebound.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = mHeight;
    }

    /**
     * onDraw paints before the rows themselves, so a row dragged over a divider hides it.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter == null) {
            return;
        }
        // An empty adapter gives -1 here, and every row is then skipped.
        int lastPosition = adapter.getItemCount() - 1;
        int left = parent.getPaddingLeft() + mPaddingLeft;
        // Both ends respect the list's own padding, and the left end also adds mPaddingLeft.
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // The last row and rows without a position draw nothing, but their offset from
            // getItemOffsets is still reserved.
            if (position == RecyclerView.NO_POSITION || position >= lastPosition) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Follows the row while it is moved or animated.
            float top = child.getBottom() + lp.bottomMargin + child.getTranslationY();
            c.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }
}
