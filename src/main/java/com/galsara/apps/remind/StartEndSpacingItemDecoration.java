package com.galsara.apps.remind;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Adds empty space above the first row and below the last row of a list; rows in between get no
 * extra space.
 */
public class StartEndSpacingItemDecoration extends RecyclerView.ItemDecoration {
	private int mSpacing;
	
	/**
	 * @param spacingDp Space in dp, converted to pixels with the context's display metrics
	 */
	public StartEndSpacingItemDecoration(int spacingDp, Context context) {
		// applyDimension returns a float and the cast truncates it; for example, 8 dp at density
		// 1.5 gives 12 px.
		mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, context.getResources().getDisplayMetrics());
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		RecyclerView.Adapter<?> adapter = parent.getAdapter();
		int position = parent.getChildAdapterPosition(view);
		// A row without an adapter position, such as one being removed, gets no extra space.
		if (adapter == null || position == RecyclerView.NO_POSITION)
			return;
		if (position == 0)
			outRect.top = mSpacing;
		// A single row gets both spaces.
		if (position == adapter.getItemCount() - 1)
			outRect.bottom = mSpacing;
	}

}
