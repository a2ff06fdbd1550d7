/*
 * Feeds a dropdown of patterns followed by one extra trailing entry that has no pattern behind it.
 * Positions below the pattern count map to patterns, while the last position yields a null item,
 * id 0 and a separate row layout, so callers must handle a null from getItem.
 */
package com.galsara.apps.remind.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Pattern;
import com.galsara.apps.remind.mindobjects.Patterns;

public class PatternsDropdownAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private Patterns mPatterns;

	public PatternsDropdownAdapter(Context context, Patterns patterns) {
		super();
		mContext = context;
		mPatterns = patterns;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps in the new list and notifies the dropdown so that it asks for the count and rows
	 * again.
	 */
	public void updateData(Patterns patterns) {
		mPatterns = patterns;
		notifyDataSetChanged();
	}

	private void bindView(View view, Pattern p) {
		TextView tvTitle = (TextView) view.findViewById(R.id.tvPatternName);
		TextView tvDescriptionCount = (TextView) view
				.findViewById(R.id.tvPatternDescriptionCount);
		TextView tvDescriptionInterval = (TextView) view
				.findViewById(R.id.tvPatternDescriptionInterval);
		p.display(mContext, tvTitle, tvDescriptionCount, tvDescriptionInterval);
	}

	@Override
	public int getCount() {
		// The extra slot is the trailing non-pattern entry; with 3 patterns the count is 4 and
		// position 3 gives a null item.
		return mPatterns.size()+1;
	}

	@Override
	public Object getItem(int position) {
		return position < mPatterns.size() ? mPatterns.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		Pattern p = (Pattern) getItem(position);
		// The trailing entry has no pattern, so it reports id 0.
		return p == null ? 0L : p.getId();
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		// convertView is not reused; each call inflates a new row in whichever of the two layouts
		// applies.
		View res;
		Pattern p = (Pattern) getItem(position);
		if (p!=null) {
			res = mLayoutInflater.inflate(R.layout.li_pattern_small,
					parent,false);
			bindView(res, p);
		} else {
			res=mLayoutInflater.inflate(R.layout.pattern_manage,parent,false);
		} 
		return res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of pattern_title is cast to TextView below, so that layout must be a bare
		// TextView.
		View res = mLayoutInflater.inflate(R.layout.pattern_title, parent,
				false);
		Pattern p = (Pattern) getItem(position);
		// For the trailing position the title view is returned with no text set by this code.
		if (p!=null) {
			if (TextUtils.isEmpty(p.getName())) {
				((TextView) res).setText(mContext
						.getString(R.string.unnamed_pattern));
			} else {
				((TextView) res).setText(p.getName());

			}
		}
		return res;
	}
}
