/*
 * Shows reminder items ("minds") as cards, filtered and ordered according to one of four list
 * types. updateData is the entry point: it filters and sorts the given list in place, adds a null
 * placeholder, and sends change notifications sized by the old and new list lengths. This subclass
 * reports no ad position. Instead the null placeholder yields an item id of -1, and the base
 * adapter's view-type check treats a negative id as an ad row. Each card's holder opens details or
 * the editor, forwards deletion to a listener, and toggles activation. Toggling saves to the
 * database, may remove the card from a filtered list, and asks the activity to reload.
 */
package com.galsara.apps.remind.ui.adapters;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Mind;
import com.galsara.apps.remind.mindobjects.MindObject;
import com.galsara.apps.remind.mindobjects.Minds;
import com.galsara.apps.remind.ui.activities.MindInfoActivity;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.fragments.EditorFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MindsAdapter extends AdPoweredAdapter {
    public static final int LIST_ALL = 0;
    public static final int LIST_ACTIVE = 1;
    public static final int LIST_INACTIVE = 2;
    public static final int LIST_DEAD = 3;

    private LayoutInflater mLayoutInflater;
    private BaseListActivity mListActivity;
    private Minds mMinds;
    private int mListType = LIST_ALL;

    private interface CollectionFilter {
        boolean matchesFilter(Mind m);
    }

    /**
     * Active lists keep minds that are active and not dead, inactive lists keep any inactive mind,
     * and dead lists keep minds that are active and dead. LIST_ALL keeps everything; an unknown
     * type keeps nothing.
     */
    private CollectionFilter mFilter = new CollectionFilter() {
        @Override
        public boolean matchesFilter(Mind m) {
            boolean matches = true;
            switch (mListType) {
                case LIST_ACTIVE:
                    matches = (m.isActive() && !m.isDead());
                    break;
                case LIST_INACTIVE:
                    matches = (!m.isActive());
                    break;
                case LIST_DEAD:
                    matches = (m.isActive() && m.isDead());
                    break;
                case LIST_ALL:
                    break;
                default:
                    matches = false;
                    break;
            }
            return matches;
        }
    };
    private OnRemoveMindListener mOnRemoveMindListener;

    public MindsAdapter(BaseListActivity context, int listType,
                        OnRemoveMindListener onRemoveMindListener) {
        super(context);
        mLayoutInflater = LayoutInflater.from(context);
        mListActivity = context;
        mListType = listType;
        filterCollection();
        mOnRemoveMindListener = onRemoveMindListener;
    }

    /**
     * Removes non-matching minds from the list object passed to updateData, so the caller's Minds
     * loses them too. It must run before the null placeholder is added, because every entry is
     * cast and queried.
     */
    private void filterCollection() {
        if (mMinds != null) {
            Iterator<MindObject> iterator = mMinds.iterator();
            while (iterator.hasNext()) {
                Mind m = (Mind) iterator.next();
                if (!mFilter.matchesFilter(m))
                    iterator.remove();
            }
        }
    }

    /**
     * Active lists sort by next scheduled time, soonest first. Every other type sorts by id,
     * highest first. Like the filter, this must run before the null placeholder exists, because
     * the comparator dereferences every entry.
     */
    private void sortCollection() {
        if (mMinds != null) {
            Collections.sort(mMinds, new Comparator<MindObject>() {
                @Override
                public int compare(MindObject lhs, MindObject rhs) {
                    Mind l = (Mind) lhs;
                    Mind r = (Mind) rhs;
                    int result;
                    switch (mListType) {
                        case LIST_ACTIVE:
                            result = Long.compare(l.getNextScheduledTime().getTime().getTime(), r.getNextScheduledTime().getTime().getTime());
                            break;
                        case LIST_ALL:
                        default:
                            // For ids 3 and 7, compare(3, 7) gives 7 - 3 = 4, a positive result
                            // that places 7 before 3.
                            result = (int) (r.getId() - l.getId());
                            break;
                    }
                    return result;
                }
            });
        }
    }

    /**
     * The placeholder goes at index 2, or at the end when there are fewer than two minds. For
     * example, [a,b,c] becomes [a,b,null,c] and [a] becomes [a,null]. Active lists get none.
     */
    private void insertFakeItem(Minds minds) {
        if (mListType != LIST_ACTIVE) {
            if (minds.size() < 2) {
                minds.add(null);
            } else {
                minds.add(2, null);
            }
        }
    }

    /**
     * Notifications are derived from the two sizes only. Going from 6 items to 4 removes range
     * (4,2) and then changes (0,4); going from 4 to 6 changes (0,6) and then inserts range (4,2).
     * The first load inserts everything.
     */
    public void updateData(Minds minds) {
        Minds oldMinds = mMinds;
        mMinds = minds;
        filterCollection();
        sortCollection();
        insertFakeItem(mMinds);
        if (oldMinds != null) {
            if (oldMinds.size() > mMinds.size())
                notifyItemRangeRemoved(mMinds.size(), oldMinds.size() - mMinds.size());
            notifyItemRangeChanged(0, mMinds.size());
            if (mMinds.size() > oldMinds.size())
                notifyItemRangeInserted(oldMinds.size(), mMinds.size() - oldMinds.size());
        } else {
            notifyItemRangeInserted(0, mMinds.size());
        }
    }

    private void updateTimeLeft(TextView tvLeft, Mind m) {
        tvLeft.setVisibility(View.VISIBLE);
        if (m.isActive() && !m.isDead()) {
            // One minute is added so that a past time falls below the threshold and the minute
            // count rounds up. For 90.5 minutes left, this gives 91.5 minutes, shown as 1 hour 31
            // minutes.
            long millisecondsLeft = m.getNextScheduledTime().getTimeInMillis() - Calendar.getInstance().getTimeInMillis() + 60 * 1000;
            if (millisecondsLeft < 60 * 1000) {
                tvLeft.setText(mListActivity.getString(R.string.missed));
            } else {
                int format;
                long daysLeft;
                long hoursLeft;
                long minutesLeft;

                // Whole days are split off first and subtracted, so the hours that follow stay
                // below 24.
                daysLeft = millisecondsLeft / (24 * 60 * 60 * 1000);
                if (daysLeft >= 1) {
                    millisecondsLeft -= daysLeft * (24 * 60 * 60 * 1000);
                    format = R.string.next_alarm_w_days;
                } else {
                    format = R.string.next_alarm;
                }

                hoursLeft = millisecondsLeft / (60 * 60 * 1000);
                minutesLeft = (millisecondsLeft - hoursLeft * 60 * 60 * 1000) / (60 * 1000);
                // daysLeft is passed as the first argument even when it is 0 and the format
                // without days is used.
                tvLeft.setText(mListActivity.getString(format, daysLeft, hoursLeft, minutesLeft));
            }
        } else if (m.getLastTriggerTime() != null) {
            DateFormat df = android.text.format.DateFormat.getDateFormat(mListActivity);
            DateFormat tf = android.text.format.DateFormat.getTimeFormat(mListActivity);
            tvLeft.setText(mListActivity.getString(R.string.last_alarm, df.format(m.getLastTriggerTime().getTime()), tf.format(m.getLastTriggerTime().getTime())));
        } else {
            tvLeft.setText(R.string.inactive);
        }
    }

    @Override
    public void onBindDataViewHolder(AdPoweredAdapter.BaseViewHolder mindViewHolder, int position) {
        Mind m = getItem(position);
        MindViewHolder vh = (MindViewHolder) mindViewHolder;
        if (m != null) {
            // Including the list type in the transition name keeps names distinct when the same
            // mind appears in more than one list.
            ViewCompat.setTransitionName(vh.mindName, "title_" + mListType + "_" + m.getId());
            ((ViewGroup.MarginLayoutParams) vh.cardView.getLayoutParams()).topMargin = 0;
            ((ViewGroup.MarginLayoutParams) vh.cardView.getLayoutParams()).bottomMargin = 0;
            // Both margins are reset first because holders are recycled. Only the first index and
            // the last index of the list, which includes the placeholder, get 20dp of extra
            // spacing.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, mListActivity.getResources().getDisplayMetrics());
            if (position == 0)
                ((ViewGroup.MarginLayoutParams) vh.cardView.getLayoutParams()).topMargin = margin;
            if (position == mMinds.size() - 1)
                ((ViewGroup.MarginLayoutParams) vh.cardView.getLayoutParams()).bottomMargin = margin;
            vh.setMind(m);
            if (!m.isActive()) {
                vh.enabledSwitch.setImageResource(R.drawable.ic_alarm_ia);
            } else if (m.isDead()) {
                vh.enabledSwitch.setImageResource(R.drawable.ic_alarm_dead);
            } else {
                vh.enabledSwitch.setImageResource(R.drawable.ic_alarm);
            }
            vh.badge.setVisibility(m.isQuick() ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(m.getName())) {
                vh.mindName.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                vh.mindName.setText(mListActivity.getString(R.string.unnamed_mind));
            } else {
                vh.mindName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                vh.mindName.setText(m.getName());
            }
            updateTimeLeft(vh.mindDescription, m);
        }
    }

    @Override
    public MindViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        return new MindViewHolder(mLayoutInflater.inflate(R.layout.li_mind, parent, false));
    }

    private Mind getItem(int position) {
        // Returns null past the end or before any data arrives; this is also how the placeholder
        // entry reads.
        return mMinds == null || position >= mMinds.size() ? null : (Mind) mMinds.get(position);
    }

    @Override
    public long getItemId(int position) {
        Mind m = getItem(position);
        // A null item maps to -1, which the base view-type check turns into an ad row.
        return m == null ? -1 : m.getId();
    }

    @Override
    protected int getDataSetSize() {
        return mMinds == null ? 0 : mMinds.size();
    }

    @Override
    protected int getAdPosition() {
        // Never an ad position here, so the base adds no extra row; the ad comes from the null
        // entry in the list.
        return -1;
    }

    public interface OnRemoveMindListener {
        void onRemoveMind(Mind m);
    }

    public class MindViewHolder extends BaseViewHolder {
        View cardView;
        TextView mindName;
        TextView mindDescription;
        ImageView enabledSwitch;
        View badge;
        private Mind mMind;

        public MindViewHolder(View itemView) {
            super(itemView);
            cardView = itemView;
            mindName = (TextView) itemView.findViewById(R.id.name);
            mindDescription = (TextView) itemView.findViewById(R.id.description);
            enabledSwitch = (ImageView) itemView.findViewById(R.id.enable);
            badge = itemView.findViewById(R.id.badge);
            // Each listener reads mMind when clicked, so it acts on whichever mind the holder was
            // last bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mListActivity, MindInfoActivity.class);
                    intent.putExtra(MindInfoActivity.INTENT_EXTRA_MIND_ID, mMind.getId());
                    mListActivity.startActivity(intent);
                }
            });
            itemView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListActivity.openEditor(EditorFragment.EDITOR_TYPE_MIND, mMind.getId(), null, mindName);
                }
            });
            itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnRemoveMindListener != null)
                        mOnRemoveMindListener.onRemoveMind(mMind);
                }
            });
            enabledSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is set directly on the tapped view after saving, without waiting
                    // for a rebind.
                    if (!mMind.isActive()) {
                        mMind.activateAndSaveState(mListActivity, DatabaseHelper.getInstance(mListActivity.getApplicationContext()).getWritableDatabase(), false);
                        if (mMind.isDead())
                            ((ImageView) v).setImageResource(R.drawable.ic_alarm_dead);
                        else
                            ((ImageView) v).setImageResource(R.drawable.ic_alarm);
                    } else {
                        mMind.deactivateAndSaveState(mListActivity, DatabaseHelper.getInstance(mListActivity.getApplicationContext()).getWritableDatabase());
                        ((ImageView) v).setImageResource(R.drawable.ic_alarm_ia);
                    }
                    // A toggled mind that no longer fits this list's filter is removed on the
                    // spot.
                    if (!mFilter.matchesFilter(mMind)) {
                        // Keep the placeholder item in place while the toggled item leaves the list
                        int adPos = mMinds.indexOf(null);
                        int pos = mMinds.indexOf(mMind);
                        // The item after the placeholder is moved in front of it only when the
                        // removed mind sits before the placeholder and something follows it. For
                        // example, removing a from [a,b,null,c,d] first gives [a,b,c,null,d], then
                        // [b,c,null,d], so the placeholder stays at index 2.
                        if (adPos >= 0 && pos < adPos && adPos < mMinds.size() - 1) {
                            MindObject m = mMinds.get(adPos + 1);
                            mMinds.remove(adPos + 1);
                            mMinds.add(adPos, m);
                            notifyItemMoved(adPos + 1, adPos);
                        }
                        pos = mMinds.indexOf(mMind);
                        notifyItemRemoved(pos);
                        mMinds.remove(pos);
                    }
                    // The activity reloads in every case, including when the mind stayed in this
                    // list.
                    mListActivity.reloadList();
                }
            });
        }

        void setMind(Mind m) {
            mMind = m;
        }
    }
}
