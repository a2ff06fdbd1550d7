/*
 * Lists the stored patterns in a RecyclerView that can be reordered by dragging, and deletes
 * patterns with an undo. onActivityCreated sets up the list, the drag helper and the
 * PatternsAdapter. onStart reloads every row of the patterns table in order_num order and hands it
 * to the adapter, which relies on onActivityCreated having created the adapter first. A deletion
 * request from the adapter asks for confirmation when minds still use the pattern. removePattern
 * then deletes the row, drops it from the list and offers a snackbar that saves it again at its
 * old position.
 */
package com.galsara.apps.remind.ui.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsara.apps.remind.DatabaseHelper;
import com.galsara.apps.remind.R;
import com.galsara.apps.remind.mindobjects.Pattern;
import com.galsara.apps.remind.mindobjects.Patterns;
import com.galsara.apps.remind.ui.activities.base.BaseFragmentActivity;
import com.galsara.apps.remind.ui.activities.base.BaseListActivity;
import com.galsara.apps.remind.ui.adapters.PatternsAdapter;
import com.galsara.apps.remind.utils.GraphicsUtils;
import com.galsara.common.DividerItemDecoration;

/**
 * Patterns list fragment.
 */
public class PatternsListFragment extends Fragment {

    private PatternsAdapter mAdapter;
    private Patterns mPatterns;
    /**
     * Last deleted pattern and its former list index, kept for the snackbar undo. A later deletion
     * overwrites both, so only the latest one can be restored.
     */
    private Pattern mRemovedPattern;
    private int mRemovedPatternPosition;

    public PatternsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_patterns_list, container, false);
    }

    /**
     * The database row is removed first. The list index is captured before the in-memory removal,
     * because both the undo and notifyItemRemoved need the old position.
     */
    private void removePattern(final SQLiteDatabase db, Pattern p) {
        mRemovedPattern = p;
        p.removeFromDatabase(db);
        if (mPatterns != null) {
            mRemovedPatternPosition = mPatterns.indexOf(p);
            mPatterns.remove(p);
            if (getView() != null) {
                // The empty placeholder is shown only when no patterns remain.
                getView().findViewById(android.R.id.empty).setVisibility(!mPatterns.isEmpty() ? View.GONE : View.VISIBLE);
                Snackbar.make(getActivity().findViewById(R.id.content_view), R.string.pattern_delete_snack, 5000).
                        setAction(R.string.pattern_delete_snack_button, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getView() != null && getActivity() != null && mRemovedPattern != null) {
                                    // Resets the id to -1, the value this code uses for a pattern
                                    // without a stored row, before saving it again.
                                    mRemovedPattern.setId(-1);
                                    mRemovedPattern.save(getActivity(), db);
                                    if (mPatterns != null) {
                                        mPatterns.add(mRemovedPatternPosition, mRemovedPattern);
                                    }
                                    mRemovedPattern = null;
                                    // Reinserts at the captured index, so the restored pattern
                                    // appears where it was before.
                                    mAdapter.notifyItemInserted(mRemovedPatternPosition);
                                }
                            }
                        }).
                        setActionTextColor(((BaseFragmentActivity)getActivity()).getPrimaryColor()).show();
            }
            if (mAdapter != null) {
                mAdapter.notifyItemRemoved(mRemovedPatternPosition);
            }
        }
    }

    /**
     * Reloads from the database each time the fragment starts, so changes saved in the editor
     * appear on return. The list order follows the order_num column.
     */
    @Override
    public void onStart() {
        super.onStart();
        SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from patterns order by order_num asc", null);
        mPatterns = new Patterns();
        mPatterns.loadFromCursor(cursor);
        cursor.close();
        mAdapter.updateData(mPatterns);
        if (getView() != null) {
            getView().findViewById(android.R.id.empty).setVisibility(!mPatterns.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            RecyclerView rv = (RecyclerView)getView().findViewById(android.R.id.list);
            rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            RecyclerView.ItemAnimator animator = rv.getItemAnimator();
            // Turns off change animations, so rebinding an item after a change does not
            // cross-fade.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }

            // Add divider
            Resources resources = getResources();
            rv.addItemDecoration(new DividerItemDecoration(resources.getColor(R.color.list_divider), 1,
                    (int)resources.getDimension(R.dimen.patterns_handle_padding), getActivity()));

            // Only vertical drags are allowed, with no swipe directions. Long-press dragging is
            // off, so drags start only through touchHelper, which is handed to the adapter.
            ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    // The adapter's return value tells the helper whether the move was accepted.
                    return mAdapter.move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    /* Do nothing */
                }

                @Override
                public boolean isItemViewSwipeEnabled() {
                    return false;
                }

                @Override
                public boolean isLongPressDragEnabled() {
                    return false;
                }
            };
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(rv);

            mAdapter = new PatternsAdapter((BaseListActivity) getActivity(), touchHelper,
                    new PatternsAdapter.OnRemovePatternListener() {
                @Override
                public void onRemovePattern(final Pattern p) {
                    if (getActivity() != null) {
                        SQLiteDatabase db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
                        // The number of minds attached decides the path: zero deletes at once, and
                        // one or more first shows a singular or plural confirmation.
                        int cnt = p.getNumberOfMindsAttached(db);
                        if (cnt == 0) {
                            removePattern(db, p);
                        } else {
                            String msg;
                            if (cnt == 1) {
                                msg = getString(R.string.delete_pattern_confirm_single);
                            } else {
                                msg = getString(R.string.delete_pattern_confirm_multi, cnt);
                            }
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(msg)
                                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (getActivity() != null) {
                                                SQLiteDatabase db = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getWritableDatabase();
                                                removePattern(db, p);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.dialog_no, null)
                                    .show();
                            // Styled after show(), when the dialog's buttons have been created.
                            GraphicsUtils.styleMaterialDialogButtons(dialog, ((BaseFragmentActivity)getActivity()).getPrimaryColor());
                        }
                    }
                }
            });
            rv.setAdapter(mAdapter);
        }
    }
}
