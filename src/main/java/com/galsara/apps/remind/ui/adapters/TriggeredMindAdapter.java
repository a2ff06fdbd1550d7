/*
 * Lists minds that have triggered, each with its trigger dates, inside an AdPoweredAdapter that
 * can place an ad row at adapter position 1. Each TriggeredMind groups one mind id and name with
 * its dates. Tapping a row opens that mind's details. Dismissing a row cancels the mind's current
 * trigger in the database, then removes the row through removeMind. That call also finishes the
 * hosting activity once the list is empty.
 */
package com.galsara.apps.remind.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.ui.activities.MindInfoActivity;
import com.galsara.apps.remind.utils.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TriggeredMindAdapter extends AdPoweredAdapter {
    private List<TriggeredMind> mData;
    private LayoutInflater mLayoutInflater;
    private DateFormat mDateFormat;
    private Context mContext;

    /**
     * Groups one mind's id, name and trigger dates; the constructor adds the first date, so the
     * list is never empty, which compareTo relies on.
     */
    public static class TriggeredMind {
        private long mMindId;
        private String mMindName;
        private List<Date> mTriggeredTimes;

        public TriggeredMind(long mindId, String mindName, Date triggerDate) {
            super();
            this.mMindId = mindId;
            this.mMindName = mindName;
            mTriggeredTimes = new ArrayList<>();
            mTriggeredTimes.add(triggerDate);
        }

        public void addDate(Date newDate) {
            mTriggeredTimes.add(newDate);
        }

        /**
         * Joins the dates with newlines; res stays null until the first date so no leading
         * separator appears, e.g. two dates give "d1\nd2". An empty list yields "".
         */
        public String getDatesList(DateFormat dateFormat) {
            StringBuilder res = null;
            for (Date d : mTriggeredTimes) {
                if (res == null) {
                    res = new StringBuilder();
                } else {
                    res.append('\n');
                }
                res.append(dateFormat.format(d));
            }
            return res != null ? res.toString() : "";
        }

        /**
         * Orders by the date given to each constructor, which is always the first in its list;
         * later added dates are ignored.
         */
        public int compareTo(TriggeredMind other) {
            return mTriggeredTimes.get(0).compareTo(other.mTriggeredTimes.get(0));
        }

        public long getMindId() {
            return mMindId;
        }

    }

    public TriggeredMindAdapter(Context context, List<TriggeredMind> data) {
        super(context);
        mContext = context;
        mDateFormat = DateUtils.getDefaultDateTimeFormat(context);
        mData = data;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Linear search for the first row with this mind id; later duplicates stay in the list.
     */
    public void removeMind(long mindId) {
        int pos = -1;
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).getMindId() == mindId) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            mData.remove(pos);
            // Rows from the ad position on sit one place further down in the list.
            notifyItemRemoved(hasAd() && pos >= getAdPosition() ? pos + 1 : pos);
        }
        // Runs even when no row matched, so calling this on an already empty list also closes the
        // activity.
        if (isEmpty() && mContext instanceof Activity)
            ((Activity) mContext).finish();
    }

    @Override
    protected int getDataSetSize() {
        return mData.size();
    }


    @Override
    protected int getAdPosition() {
        // The ad sits at adapter position 1; with an ad shown, data index 1 is drawn at adapter
        // position 2.
        return 1;
    }

	@Override
    protected void onBindDataViewHolder(BaseViewHolder holder,
                                        int position) {
		// position here indexes mData directly, not the adapter position that includes the ad.
		TriggeredMind m = mData.get(position);
		TriggeredMindViewHolder tmvh = (TriggeredMindViewHolder) holder;
		// A null or empty name shows an italic placeholder; both branches set the typeface, so a
		// reused holder never keeps the previous row's style.
		if (TextUtils.isEmpty(m.mMindName)) {
			tmvh.name.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			tmvh.name.setText(mContext.getString(R.string.unnamed_mind));
		} else {
			tmvh.name.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			tmvh.name.setText(m.mMindName);
		}
		tmvh.time.setText(m.getDatesList(mDateFormat));
		// The holder keeps the bound item so its click listeners act on the row currently shown.
		tmvh.setData(m);
    }

	@Override
    protected TriggeredMindViewHolder onCreateDataViewHolder(
            ViewGroup parent, int viewType) {
	    return new TriggeredMindViewHolder(mLayoutInflater.inflate(R.layout.li_mind_triggered,parent,false));
    }

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, not mind ids, so they shift after a removal.
		return position;
	}

    public class TriggeredMindViewHolder extends BaseViewHolder {
        TextView name;
        TextView time;
        TriggeredMind data;

        /**
         * Listeners are attached once per holder and read the data field, which setData refreshes
         * on every bind.
         */
        public TriggeredMindViewHolder(View itemView) {
	        super(itemView);
	        name=(TextView)itemView.findViewById(R.id.name);
	        time=(TextView)itemView.findViewById(R.id.time);
	        itemView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        Intent intent = new Intent(mContext, MindInfoActivity.class);
			        intent.putExtra(MindInfoActivity.INTENT_EXTRA_MIND_ID, data.getMindId());
			        mContext.startActivity(intent);
		        }
	        });
	        itemView.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			        // A row is removed only when a writable database is obtained; its pending
			        // trigger is cancelled only if the mind loads, but the row goes either way.
			        SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getWritableDatabase();
			        if (db != null) {
				        Mind m = new Mind();
				        if (m.load(data.mMindId, db))
					        m.cancelCurrent(mContext, false, true,true);  // Cancel triggered pattern
				        removeMind(data.mMindId);
			        }
		        }
	        });
        }

	    public void setData(TriggeredMind d) {
		    data=d;
	    }
    }

}
