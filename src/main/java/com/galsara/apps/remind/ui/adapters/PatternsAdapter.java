/*
 * Shows the user's patterns in an order that can be rearranged by dragging, and saves that order
 * to the database. updateData must supply a list before the RecyclerView asks for its item count,
 * because getItemCount reads the list size directly. A touch on a row's drag handle starts an
 * ItemTouchHelper drag. That helper is expected to call move, which changes the list, notifies the
 * view and persists the new order on every step. Each row can open the editor, show a full
 * description in a toast, or request deletion through a listener. Deletion is refused when only
 * one pattern remains.
 */
package com.galsara.apps.remind.ui.adapters;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Pattern;
import com.galsara.apps.remind.mindobjects.Patterns;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.fragments.EditorFragment;

public class PatternsAdapter extends RecyclerView.Adapter<PatternsAdapter.PatternViewHolder> {
    private LayoutInflater mLayoutInflater;
    private BaseListActivity mListActivity;
    private Patterns mPatterns;
    private OnRemovePatternListener mOnRemovePatternListener;
    /**
     * May be null, in which case touching the drag handle starts no drag.
     */
    private ItemTouchHelper mTouchHelper;

    public PatternsAdapter(BaseListActivity listActivity, ItemTouchHelper touchHelper, OnRemovePatternListener removePatternListener) {
        mListActivity = listActivity;
        mLayoutInflater = LayoutInflater.from(mListActivity);
        mOnRemovePatternListener = removePatternListener;
        mTouchHelper = touchHelper;
    }

    public boolean move(int fromPosition, int toPosition) {
        // Removing first and then inserting shifts the items in between. For example, move(0,2) on
        // [A,B,C,D] gives [B,C,A,D].
        mPatterns.add(toPosition, mPatterns.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // The order is written on every move call, so a long drag saves once per step.
        saveOrder();
        return true;
    }

    private void saveOrder() {
        SQLiteDatabase db = DatabaseHelper.getInstance(mListActivity.getApplicationContext()).getWritableDatabase();
        // Without a writable database the in-memory order still changes but is not saved.
        if (db != null)
            mPatterns.confirmOrder(db);
    }

    public void updateData(Patterns patterns) {
        // The whole old range is reported removed and the whole new range inserted, rather than
        // comparing the two lists.
        if (mPatterns != null)
            notifyItemRangeRemoved(0, mPatterns.size());
        mPatterns = patterns;
        notifyItemRangeInserted(0, mPatterns.size());
    }

    @Override
    public void onBindViewHolder(PatternViewHolder patternViewHolder, int position) {
        Pattern p = getItem(position);
        if (p != null) {
            p.display(mListActivity, patternViewHolder.patternName, patternViewHolder.patternDescriptionCount, patternViewHolder.patternDescriptionInterval);
            // The pattern id makes these names unique per row so they can be matched in the editor
            // transition.
            ViewCompat.setTransitionName(patternViewHolder.patternName, "title_" + p.getId());
            ViewCompat.setTransitionName(patternViewHolder.patternDescriptionCount, "interval_" + p.getId());
            patternViewHolder.setPattern(p);
        }
    }

    private Pattern getItem(int position) {
        // Returns null for positions past the end; binding then leaves the row as it was.
        return position < mPatterns.size() ? (Pattern) mPatterns.get(position) : null;
    }

    @Override
    public PatternViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PatternViewHolder(mLayoutInflater.inflate(R.layout.li_pattern, parent, false));
    }

    @Override
    public long getItemId(int position) {
        Pattern p = getItem(position);
        // Out-of-range positions report id 0.
        return p == null ? 0 : p.getId();
    }

    @Override
    public int getItemCount() {
        return mPatterns.size();
    }

    public interface OnRemovePatternListener {
        void onRemovePattern(Pattern p);
    }

    public class PatternViewHolder extends RecyclerView.ViewHolder {
        TextView patternName;
        TextView patternDescriptionInterval;
        TextView patternDescriptionCount;
        private Pattern mPattern;

        public PatternViewHolder(View itemView) {
            super(itemView);
            patternName = (TextView) itemView.findViewById(R.id.pattern_name);
            patternDescriptionInterval = (TextView) itemView.findViewById(R.id.pattern_description_interval);
            patternDescriptionCount = (TextView) itemView.findViewById(R.id.pattern_description_count);
            itemView.findViewById(R.id.pattern_data).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListActivity.openEditor(EditorFragment.EDITOR_TYPE_PATTERN, mPattern.getId(), null, patternName);
                }
            });
            itemView.findViewById(R.id.explain).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(mListActivity, Html.fromHtml(mPattern.getFullStringDescription(mListActivity, "<br>")), Toast.LENGTH_LONG).show();
                }
            });
            itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list must keep at least one pattern; a delete tap on the last one only
                    // shows a message.
                    if (mPatterns.size() <= 1) {
                        Toast.makeText(mListActivity, R.string.can_not_remove_last_pattern, Toast.LENGTH_LONG).show();
                    } else {
                        if (mOnRemovePatternListener != null)
                            mOnRemovePatternListener.onRemovePattern(mPattern);
                    }
                }
            });
            itemView.findViewById(R.id.drag_handle).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the initial press starts the drag and is consumed; every other event is
                    // left to the normal touch handling.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mTouchHelper != null)
                            mTouchHelper.startDrag(PatternViewHolder.this);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        void setPattern(Pattern p) {
            mPattern = p;
        }
    }
}
