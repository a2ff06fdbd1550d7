package com.galsara.apps.remind.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.galsara.apps.remind.R;

import java.util.List;

/**
 * Modal list popup window for simple predefined lists
 * Static popup menu has the following features not implemented in
 * {@link IcsListPopupWindow}:
 * <ul>
 * <li>Title for each item
 * <li>Icon for each item
 * <li>Checked state for item (show appropriate icon)
 * </ul> 
 */
public class StaticPopupMenu extends IcsListPopupWindow {
	/**
	 * Adapter for this popup menu
	 */
	private PopupAdapter mPopupAdapter;
	/**
	 * Contains all available items. Should be passed on initialization (in constructor)
	 */
	private String [] mItems;
	/**
	 * Contains all available icons. Might be null, if there are no icons.
	 * Should be passed on initialization (in constructor)
	 */
	private int [] mIcons;
	/**
	 * Contains positions of all checked items
	 */
	private List <Integer> mChecked;
	/**
	 * Maintain context here 
	 */
	private Context mContext;
	
	/**
	 * Width last applied through show; 0 means none yet, so the first positive width is always
	 * applied.
	 */
	private int mLastPreferredWidth;

	private void setItemsAndIcons(String [] items, int [] icons) {
		mItems=items;
		mIcons=icons;
	}
	
	/**
	 * @param icons Is allowed to be null, icons won't be shown in this case
	 */
	@SuppressWarnings("deprecation")
	public StaticPopupMenu(Context context, View anchorView, String [] items, int [] icons) {
		super(context);
		setItemsAndIcons(items,icons);
		mContext=context;
		mPopupAdapter = new PopupAdapter();
		setAdapter(mPopupAdapter);
		setAnchorView(anchorView);
		// The initial width fits the widest item, measured before any checked state is known.
		setContentWidth(mPopupAdapter.measureContentWidth());
		setModal(true);
	}

	public StaticPopupMenu(Context context,View anchorView, String [] items) {
		this(context,anchorView,items,null);
	}
	
	public void show(List <Integer> checked, int preferredWidth) {
		// Non-positive widths keep the current width; the same width is not reapplied.
		if (preferredWidth>0 && preferredWidth!=mLastPreferredWidth) {
			mLastPreferredWidth=preferredWidth;
			setContentWidth(preferredWidth);
		}
		// Must be set before show() so getView renders check marks from this list; null hides
		// them.
		mChecked=checked;
		show();
	}
	
	public void notifyDatasetChanged() {
		mPopupAdapter.notifyDataSetChanged();
	}
	
	private class PopupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			// A recycled view is reused only if it is the list item layout, identified by its root
			// id.
			if (res==null || res.getId()!=R.id.llListItem)
				res=LayoutInflater.from(mContext).inflate(R.layout.li_dropdown, parent,false);
			ImageView iv = (ImageView) res.findViewById(R.id.ivIcon);
			if (mIcons==null)
				iv.setVisibility(View.GONE);
			else {
				// When icons are given, the array is indexed like items and must be at least as
				// long.
				iv.setImageDrawable(mContext.getResources().getDrawable(mIcons[position]));
				iv.setVisibility(View.VISIBLE);
			}
			CheckedTextView titleView = (CheckedTextView)res.findViewById(R.id.tvTitle);
			titleView.setText(mItems[position]);
			if (mChecked==null)
				titleView.setCompoundDrawables(null, null, null, null);
			else
				titleView.setChecked(mChecked.contains(position));
			return res;
		}
		
	    /**
	     * Reuses one item view across all positions and measures it unconstrained, returning the
	     * largest width; 0 for no items.
	     */
	    public int measureContentWidth() {
	        int maxWidth = 0;
	        View itemView = null;
	        int widthMeasureSpec =
	                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	        int heightMeasureSpec =
	                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	        int count = getCount();
	        for (int i = 0; i < count; i++) {
	            itemView = getView(i, itemView, null);
	            itemView.measure(widthMeasureSpec, heightMeasureSpec);
	            maxWidth =
	                Math.max(maxWidth, itemView.getMeasuredWidth());
	        }
	        return maxWidth;
	    }
	}
	
}
